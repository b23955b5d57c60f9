/*
 * Base screen with a fixed start-up order. onCreate has the subclass set its layout, installs the
 * toolbar as the action bar with the up arrow when isParentReachable says so, and schedules
 * onDelayedAdLoad one second later on a Handler. onPostCreate then passes the theme's primary
 * colour to onToolbarSwatchReady, and onDestroy cancels an ad load that hasn't run yet. Subclasses
 * answer the layout, toolbar, navigation and analytics questions through the abstract methods.
 */
package com.dorvavex.umdaiman;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: lays out the content, sets up the Toolbar as the action bar, and
 * offers the hooks a screen overrides.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Delay before onDelayedAdLoad is called, in milliseconds.
     */
    private static final long AD_LOAD_DELAY = 1000L;

    /**
     * Created with the activity on the main thread and bound to that thread's looper, so the
     * posted runnable runs there.
     */
    private final Handler handler = new Handler();

    /**
     * Kept as one field so onDestroy removes the same instance that onCreate posted.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether a screen's parent can be reached by navigating up.
     */
    public static class NavigationHelper {
        /**
         * The parent is reachable when the screen's parent class names name another class than
         * the screen itself.
         */
        public boolean isParentReachable(AndromoActivity activity, String style) {
            // Each parent name is relative to the package. The first one whose full name differs
            // from this screen's class makes the parent reachable, so an empty array, or one
            // naming only the screen itself, gives false.
            String ownName = activity.getClass().getName();
            for (String name : activity.getParentClassNamesArray()) {
                if (!ownName.equals(activity.getPackageName() + "." + name)) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before findViewById, so that R.id.toolbar can be found in the subclass's
        // layout.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY);
    }

    /**
     * The toolbar colours are handed on once the screen has built its views. The toolbar colour
     * comes from the theme; an accent of -1 lets the screen take it from the toolbar_theme style.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            onToolbarSwatchReady(ThemeAttributes.resolveColor(this, R.attr.colorPrimary), -1);
        }
    }

    @Override
    protected void onDestroy() {
        // Removing the callback first keeps onDelayedAdLoad from running on a screen destroyed
        // within a second of creation.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /**
     * Passes only the menu to the framework's onCreateOptionsMenu and returns its answer.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateDefaultMenu) {
        return super.onCreateOptionsMenu(menu);
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Names relative to the package, as NavigationHelper compares them.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * Called with the toolbar's colour and an accent colour, -1 when there is none.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
    }

    /**
     * Called once, a moment after the screen is created, to load its ads.
     */
    public void onDelayedAdLoad() {
    }
}
