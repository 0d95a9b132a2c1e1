package unnamed;

/**
 * Compliance data attached to a LogEvent.
 */
public interface ComplianceData {
}
