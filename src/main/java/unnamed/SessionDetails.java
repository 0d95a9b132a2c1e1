package unnamed;

/**
 * Details of a session, published by SessionFirelogPublisher.
 */
public interface SessionDetails {
}
