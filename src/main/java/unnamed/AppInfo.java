package unnamed;

import android.content.Context;

/**
 * The app's own text for sharing it.
 */
public final class AppInfo {
    private AppInfo() {
    }

    public static int getShareTextId(Context context) {
        return R.string.app_share_text;
    }

    public static String getShareText(Context context, int id) {
        return context.getString(id);
    }
}
