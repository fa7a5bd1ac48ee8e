package com.soltevo.carole_samaha;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads resources and colours from a context's theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource (e.g. a style) the theme gives the attribute, or 0 when it gives none. */
    public static int getAttrResId(Context context, int attr) {
        // A one-attribute array, so the value sits at index 0.
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getResourceId(0, 0);
        } finally {
            // In finally, so the TypedArray is returned to its pool even when the read throws. It
            // must not be used afterwards.
            values.recycle();
        }
    }

    /** The context in the given style, e.g. the toolbar's. */
    public static Context createThemedContext(Context context, int styleRes) {
        // The style is laid over the context's theme; the given context itself is unchanged.
        return new ContextThemeWrapper(context, styleRes);
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour, used for controls that are off; else the fallback. */
    public static int getInactiveColor(Context context, int fallback) {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    /** The colour the theme gives the attribute, or 0 when it gives none. */
    public static int getAttrColor(Context context, int attr) {
        // A theme colour of 0 (transparent) cannot be told apart from no colour at all.
        return getColor(context, attr, 0);
    }

    private static int getColor(Context context, int attr, int fallback) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, fallback);
        } finally {
            values.recycle();
        }
    }
}
