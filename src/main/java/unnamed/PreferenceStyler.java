package unnamed;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Gives the app's preference screens their look: entries without dividers between them.
 */
public final class PreferenceStyler {
    private PreferenceStyler() {
    }

    public static void style(PreferenceFragmentCompat fragment) {
        fragment.setDivider(null);
    }
}
