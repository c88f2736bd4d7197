package unnamed;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it shows no ad. A launch that would show an ad first starts its
 * screen at once.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void loadBanner(Activity activity, LinearLayout container) {
    }

    public static void onActivityRestart() {
    }

    public static void launch(Activity activity, PendingLaunch launch) {
        launch.start();
    }
}
