package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/**
 * Reads colours and resources from the current theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource an attribute of the theme points at, or 0 when it points at none. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The colour an attribute of the theme gives, or 0 when it gives none. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
        }
        return 0;
    }

    public static ColorStateList loadColorStateList(Context context, int resId) {
        return ContextCompat.getColorStateList(context, resId);
    }

    public static int getDefaultColor(ColorStateList colors) {
        return colors.getDefaultColor();
    }

    /** The colour for a disabled state, or activeColor when the list has none of its own. */
    public static int getInactiveColor(ColorStateList colors, int activeColor) {
        return colors.getColorForState(new int[]{-android.R.attr.state_enabled}, activeColor);
    }

    /** A colour too light to read on a light background is darkened by a third. */
    public static int adjustColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        if (hsv[2] > 0.9f && hsv[1] < 0.3f) {
            hsv[2] *= 2f / 3f;
        }
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /** The app's theme. */
    public static int getThemeId(Context context) {
        return context.getApplicationInfo().theme;
    }
}
