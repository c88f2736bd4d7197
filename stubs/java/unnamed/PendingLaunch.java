package unnamed;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for the ad service's deferred launch: a screen to start once an ad is done.
 */
public class PendingLaunch {
    private final Activity activity;
    private final Intent intent;

    public PendingLaunch(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    void start() {
        activity.startActivity(intent);
    }
}
