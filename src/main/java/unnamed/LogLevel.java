package unnamed;

/**
 * Koin's log levels, one constant for each org.koin.core.logger.Level of the same name.
 */
public enum LogLevel {
    DEBUG,
    INFO,
    WARNING,
    ERROR,
    NONE
}
