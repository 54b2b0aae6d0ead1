package com.rennono.LoveBirdSounds;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. The subclass sets its layout through {@link #setContentView()};
 * when it enables the toolbar, the layout's Toolbar becomes the action bar, with Up when a parent
 * screen is reachable, and the toolbar theme's colours are handed to
 * {@link #onToolbarSwatchReady(int, int)}.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkUtils.init(getApplicationContext());

        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * The toolbar colours are handed out here, after the subclass's onCreate, so the views it
     * builds there (such as an inflated ViewStub) can take them.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            int background = -1;
            int foreground = -1;
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                Resources.Theme toolbarTheme = ThemeUtils.createTheme(this, toolbarThemeId);
                background = ThemeUtils.getColor(toolbarTheme, R.attr.colorPrimary, -1);
                foreground = ThemeUtils.getTextColor(toolbarTheme);
            }
            onToolbarSwatchReady(background, foreground);
        }
    }

    /**
     * Titles the action bar, or the window when there is none.
     */
    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /**
     * Finishes the options menu that the subclass has inflated with inflater. Up is the toolbar's
     * home button, so includeParent adds no entry of its own.
     *
     * @return whether the menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean includeParent) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up goes back to the screen this one was opened from.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Hook for a screen that loads its ads late. The base has no ads to load.
     */
    public void onDelayedAdLoad() {
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * @return the class names (without the package) of the screens that may be this one's parent.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Receives the toolbar theme's colours; -1 for a colour the theme lacks.
     *
     * @param backgroundColor the theme's colorPrimary.
     * @param foregroundColor the theme's primary text colour.
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int foregroundColor);

    /**
     * Sets the screen's layout; called from onCreate before the toolbar is looked up.
     */
    protected abstract void setContentView();

    /**
     * Decides whether a screen has a parent to go Up to.
     */
    public static class ParentChecker {
        /**
         * A parent is reachable when the activity's parent list names a class of this app other
         * than the activity itself. The theme name plays no part in it.
         */
        public boolean isReachable(Activity activity, String themeName) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            String ownName = activity.getClass().getName();
            for (String name : names) {
                String className = activity.getPackageName() + "." + name;
                if (className.equals(ownName)) {
                    continue;
                }
                try {
                    Class.forName(className);
                    return true;
                } catch (ClassNotFoundException e) {
                    // Not a class of this app, so not a parent.
                }
            }
            return false;
        }
    }
}
