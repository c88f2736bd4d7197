/*
 * Sends the user to an app's listing. Two manufacturer checks let a caller choose which store
 * address to pass, and one helper builds a store-specific address. openStore tries the app address
 * first and falls back to the web address.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Opens an app's page in the device's app store, or on the web where no store app is there.
 */
public final class StoreHelper {
    private StoreHelper() {
    }

    public static boolean isAmazonDevice() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isSamsungDevice() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static String getSamsungAppsUri(String packageName) {
        return "samsungapps://ProductDetail/" + packageName;
    }

    public static void openStore(Context context, String appUri, String webUrl) {
        try {
            context.startActivity(view(appUri));
        } catch (ActivityNotFoundException e) {
            context.startActivity(view(webUrl));
        }
    }

    private static Intent view(String uri) {
        // NEW_TASK lets a non-activity context, such as the application, start the activity.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
