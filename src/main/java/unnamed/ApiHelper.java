package unnamed;

/**
 * Version-specific platform helper that SchedulerFactory.create picks for the running API level.
 */
public interface ApiHelper {
}
