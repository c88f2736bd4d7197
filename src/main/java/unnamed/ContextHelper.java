package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public final class ContextHelper {
    private ContextHelper() {
    }

    /** From Android O a service that goes to the foreground must be started as one. */
    public static void startForegroundService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
