package theme;

import android.content.Context;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

/** Reads colours from the theme. */
public class ThemeColors {

    /** The colour the theme gives the attribute, or the colour resource when it gives none. */
    public static int resolveColor(Context context, int attr, int colorRes) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.data;
        }
        return ContextCompat.getColor(context, colorRes);
    }
}
