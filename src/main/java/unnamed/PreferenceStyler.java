package unnamed;

import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

/**
 * Gives the app's preference screens their look: entries without the space for an icon, as none
 * has one.
 */
public final class PreferenceStyler {
    private PreferenceStyler() {
    }

    public static void style(PreferenceFragmentCompat fragment) {
        PreferenceScreen screen = fragment.getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            screen.getPreference(i).setIconSpaceReserved(false);
        }
    }
}
