/*
 * A Koin logger that starts at Level.NONE and whose display only null-checks its arguments, so
 * every message it receives is dropped.
 */
package unnamed;

import kotlin.jvm.internal.Intrinsics;
import org.koin.core.logger.Level;
import org.koin.core.logger.Logger;

public final class SilentLogger extends Logger {
    public SilentLogger() {
        super(Level.NONE);
    }

    @Override
    public void display(Level level, String msg) {
        Intrinsics.checkNotNullParameter(level, "level");
        Intrinsics.checkNotNullParameter(msg, "msg");
    }
}
