package unnamed;

import android.view.MenuItem;

/**
 * Shows a spinning progress view in place of a refresh menu item while a refresh runs.
 */
public final class RefreshIndicator {
    private RefreshIndicator() {
    }

    public static void start(MenuItem item) {
        if (item.getActionView() == null) {
            item.setActionView(R.layout.refresh_progress);
        }
    }

    public static void stop(MenuItem item) {
        item.setActionView(null);
    }
}
