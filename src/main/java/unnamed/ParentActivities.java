package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the activities named in the unique_parents array.
 */
public final class ParentActivities {
    private ParentActivities() {
    }

    /** The label of the parent at that index, or "" for an index the array does not have. */
    public static String getParentTitle(Context context, int parentIndex) {
        String[] parents = context.getResources().getStringArray(R.array.unique_parents);
        if (parentIndex < 0 || parentIndex >= parents.length) {
            return "";
        }
        try {
            ComponentName name = new ComponentName(context, context.getPackageName() + "." + parents[parentIndex]);
            return context.getPackageManager().getActivityInfo(name, 0).loadLabel(context.getPackageManager()).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return parents[parentIndex];
        }
    }
}
