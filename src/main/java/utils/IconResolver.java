package utils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

import com.rensavo.light.R;

/**
 * The app's theme colours: the colours of the light show's high, mid and low bands, and whether
 * it picks new ones from its palette on loud beats.
 */
public class IconResolver {

    public static int highColor = 0xfffc078e;
    public static int midColor = Color.WHITE;
    public static int lowColor = 0xff6e5689;
    public static boolean autoColor = true;

    /** Whether the configuration's night mode is on. */
    public static boolean isDark(Context context) {
        int nightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return nightMode == Configuration.UI_MODE_NIGHT_YES;
    }

    public static int getHighColor(Context context) {
        return highColor;
    }

    /** The colour that marks controls and highlights. */
    public static int getAccentColor(Context context) {
        return ContextCompat.getColor(context, R.color.colorAccent);
    }
}
