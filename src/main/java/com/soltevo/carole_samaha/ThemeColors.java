package com.soltevo.carole_samaha;

import android.content.Context;

/**
 * The app's default colour and the app's name, which the screens use where nothing more specific is
 * at hand.
 */
public final class ThemeColors {

    private ThemeColors() {
    }

    /** The theme's primary colour. */
    public static int getDefaultColor(Context context) {
        // 0 when the theme gives no colorPrimary.
        return ThemeUtils.getAttrColor(context, R.attr.colorPrimary);
    }

    /** The app's name, e.g. for a share text; a plain string carries no colour. */
    public static String getAppName(Context context, int color) {
        // The color is not used. The name is the app's manifest label.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
