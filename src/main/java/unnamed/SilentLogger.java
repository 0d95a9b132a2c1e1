package unnamed;

public final class SilentLogger extends AbstractLogger {
    public SilentLogger() {
        super(LogLevel.NONE);
    }

    /**
     * Discards every message; only the null checks on level and msg run.
     */
    @Override
    public void log(LogLevel logLevel, String str) {
        Checks.checkNotNullParameter(logLevel, "level");
        Checks.checkNotNullParameter(str, "msg");
    }
}
