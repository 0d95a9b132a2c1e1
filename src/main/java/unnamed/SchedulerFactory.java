/*
 * Picks an ApiHelper by platform level: ApiHelperV28 on API 28 (Android 9) and above, and
 * ApiHelperLegacy below that.
 */
package unnamed;

import android.os.Build;

public abstract class SchedulerFactory {
    public static final ApiHelper create() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return new ApiHelperV28();
        }
        return new ApiHelperLegacy();
    }
}
