package com.soltevo.carole_samaha;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad loader: it loads no ads, so the screens' ad area stays empty.
 */
public final class AdManager {

    /**
     * Holds only static hooks, so no instance is ever made.
     */
    private AdManager() {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    public static void resume() {
    }
}
