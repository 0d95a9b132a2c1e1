package unnamed;

import org.koin.core.logger.Level;
import org.koin.core.logger.Logger;

/**
 * Koin Logger whose messages reach log(LogLevel, String), with Koin's levels mapped by name.
 */
public abstract class AbstractLogger extends Logger {
    public AbstractLogger(LogLevel level) {
        super(Level.valueOf(level.name()));
    }

    public abstract void log(LogLevel level, String msg);

    @Override
    public void display(Level level, String msg) {
        log(LogLevel.valueOf(level.name()), msg);
    }
}
