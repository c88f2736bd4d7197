package com.alrozo.news.dubapps;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import unnamed.Analytics;

/**
 * Base of the app's screens: sets the screen's content through setContentView(), shows the action
 * bar with its title, and goes Up to the first parent that getParentClassNamesArray() names.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen's Up leads somewhere: its first parent must be an activity of the
     * app. The style ("material") is the app's navigation style, which shows Up in the action bar.
     */
    public static class ParentReachability {
        public ParentReachability() {
        }

        public boolean isReachable(AndromoActivity activity, String style) {
            return activity.getParentIntent() != null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.trackScreen(getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
    }

    /** Sets the screen's layout; called by onCreate before it returns. */
    protected abstract void setContentView();

    void setToolbarTitle(int stringRes) {
        setTitle(stringRes);
    }

    /** Called when a late ad may be shown. */
    public void onDelayedAdLoad() {
    }

    /** Called with the colours of the action bar's image; -1 for a colour there is none of. */
    protected void onToolbarSwatchReady(int color, int accentColor) {
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /** True when the screen colours the window itself. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** The screen's parents, as class names relative to the package. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Finishes a menu the screen has inflated; show says whether to show it. */
    boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        super.onCreateOptionsMenu(menu);
        return show;
    }

    /** Opens the first parent, or null when it is not an activity of the app. */
    Intent getParentIntent() {
        String[] parents = getParentClassNamesArray();
        if (parents.length == 0) {
            return null;
        }
        Intent intent = new Intent().setClassName(this, getPackageName() + "." + parents[0]);
        return getPackageManager().resolveActivity(intent, 0) != null ? intent : null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent parent = getParentIntent();
        if (item.getItemId() == android.R.id.home && parent != null) {
            startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
