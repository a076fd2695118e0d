package com.mivorio.dev842139.app960923;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toolbar;

/**
 * The base of every screen: sets the screen's layout, its toolbar with Up to the parent screen,
 * and delivers the toolbar colours and the delayed ad load once the screen is up.
 */
public abstract class MivorioActivity extends Activity {
    private Toolbar toolbar;

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * The class names of the parent screens; Up goes to the first.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Sets the screen's layout. It is called inside onCreate, so a subclass can look up its views
     * right after super.onCreate.
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = findViewById(R.id.toolbar);
            setActionBar(toolbar);
            getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }

        TypedArray colors = obtainStyledAttributes(new int[] {android.R.attr.colorPrimary, android.R.attr.colorAccent});
        final int primaryColor = colors.getColor(0, -1);
        final int accentColor = colors.getColor(1, -1);
        colors.recycle();
        // Runs once the screen is attached, after onCreate has built the whole layout.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onToolbarSwatchReady(primaryColor, accentColor);
                onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
        if (toolbar != null) {
            toolbar.setTitle(resId);
        }
    }

    /**
     * Called after onCreate with the theme's primary and accent colours (-1 for none).
     */
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
    }

    /**
     * Called once the screen is up; a screen with an ad slot loads its ad here.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * The base adds no menu items of its own (the flag would ask for them), so it only reports
     * that the menu is to be shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up goes to the parent screen, when it can be reached, and closes this one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent parent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
            parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(parent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * What a screen keeps across a configuration change; the framework's call is handed to it.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    /**
     * Tells whether a screen's parent can be reached with Up.
     */
    public static class ReachabilityChecker {
        /**
         * True when the style is "material" (the style with Up) and the first parent screen the
         * activity names is a screen of this app.
         */
        public boolean isReachable(Activity activity, String style) {
            if (!"material".equals(style) || !(activity instanceof MivorioActivity)) {
                return false;
            }
            String[] parents = ((MivorioActivity) activity).getParentClassNamesArray();
            if (parents.length == 0) {
                return false;
            }
            try {
                activity.getPackageManager().getActivityInfo(new ComponentName(activity, parents[0]), 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }
}
