package com.soltevo.carole_samaha;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the screen's layout through the {@link #setContentView()} hook, shows
 * its title in the action bar, hands the action bar's colours to the screen, takes Up to the parent
 * screen that {@link #getParentClassNamesArray()} names, and calls the ad hook once the screen is
 * up. Ads and analytics are stand-ins that do no work: the ad area stays empty.
 */
public abstract class AndromoActivity extends Activity {

    /** Tells whether a screen's parent screen can be reached with Up. */
    public static class ParentActivityResolver {
        /**
         * True when the activity is a screen whose first parent class is an activity this app
         * declares. The toolbar style (e.g. "material") draws the Up arrow alike in every style.
         */
        public boolean isReachable(Activity activity, String toolbarStyle) {
            // Only screens built on this base name their parents, so any other activity has no Up
            // target.
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            // A null or empty array means no Up. Otherwise Up is offered only when the first
            // parent resolves to an activity declared in this app.
            return parents != null && parents.length > 0 && activity.getPackageManager()
                    .resolveActivity(new Intent().setClassName(activity, parents[0]), 0) != null;
        }
    }

    /**
     * Bound to the main looper so that the posted ad load runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before the action bar is fetched and configured below.
        setContentView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // With no reachable parent, the Up arrow is not shown at all.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    /**
     * Once the screen has built its views, hands it the toolbar's colour and its title colour from
     * the theme, and posts the delayed ad load.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            int toolbarColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
            int titleColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this,
                    ThemeUtils.getAttrResId(this, R.attr.toolbar_theme)));
            if (getHandleCustomWindowColor()) {
                getWindow().setStatusBarColor(toolbarColor);
            }
            onToolbarSwatchReady(toolbarColor, titleColor);
        }
        // Posted rather than called, so the ad load runs after the current startup message and not
        // inside onPostCreate.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A screen finished in the meantime loads no ads.
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Drops a still-pending ad load so that it never runs on a destroyed screen.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /** The screen's layout: each screen calls setContentView(int) with its own. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    /** True when the screen wants the status bar in the toolbar's colour. */
    protected abstract boolean getHandleCustomWindowColor();

    /** Called with the toolbar's colour and its title colour (-1 for none). */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int titleColor);

    /** A detail screen goes back with Up instead of opening its parent. */
    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    /** Class names of the parent screens; Up opens the first. */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /** Loads the ads after the screen is up; the ad stand-in loads none. */
    public void onDelayedAdLoad() {
    }

    /**
     * Finishes the options menu the screen has inflated with the inflater. The flag asks for the
     * base's own menu items; the base has none.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addOwnItems) {
        // Returns the platform default; addOwnItems changes nothing here.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // A detail screen only finishes; other screens open their parent first.
            if (!isDetailActivity() && isParentReachable()) {
                // Index 0 relies on isParentReachable being true only when the array has a first
                // entry.
                Intent up = new Intent().setClassName(this, getParentClassNamesArray()[0]);
                // CLEAR_TOP with SINGLE_TOP brings back an existing parent and drops the screens
                // above it, instead of stacking a new copy.
                up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(up);
            }
            // Reached on both paths, so Up always leaves this screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The object to keep across a configuration change; the base keeps none. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        // Final, so subclasses keep state across a configuration change only through
        // onRetainCustomNonConfigurationInstance.
        return onRetainCustomNonConfigurationInstance();
    }
}
