/*
 * Base class for the app's screens, with a fixed setup in onCreate: the subclass supplies its
 * layout, then the toolbar becomes the action bar, with an Up arrow when a parent screen is
 * reachable. The options menu adds About and handles Up by reopening the first class name from
 * getParentClassNamesArray with CLEAR_TOP and then finishing this screen. NavigationHelper checks
 * those same names at run time.
 */
package com.VelvoRo.CantosdeColeiroMateiro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view through {@link #setContentView()}, makes
 * R.id.toolbar the action bar, and adds the common options menu and Up navigation.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Tells whether an activity has a parent screen to go Up to.
     */
    public static class NavigationHelper
    {
        public NavigationHelper()
        {
        }

        /**
         * True as soon as one listed parent class can be loaded with Class.forName; a screen that
         * is not an AndromoActivity, or a list whose names all fail to load, gives false.
         */
        public boolean isReachable(Activity activity, String style)
        {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                try {
                    Class.forName(className);
                    return true;
                } catch (ClassNotFoundException e) {
                    // Not in this build; try the next one.
                }
            }
            return false;
        }
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must follow super.onCreate and come before findViewById, since the toolbar is looked up
        // in the layout this call sets.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                // The Up arrow appears only when the layout has a toolbar, there is an action bar,
                // and isParentReachable is true.
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    /**
     * Called with the toolbar's background and text colours once they are known.
     */
    protected void onToolbarSwatchReady(int color, int textColor)
    {
    }

    /**
     * Without an action bar the title goes to the activity itself instead.
     */
    protected void setToolbarTitle(int stringRes)
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(stringRes);
        } else {
            setTitle(stringRes);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Routes through the three-argument form, which returns true so the menu is shown.
        return onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    /**
     * Adds the common items (About) to a screen's options menu.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag)
    {
        inflater.inflate(R.menu.common_options_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case R.id.about:
                startActivity(new Intent(this, AndromoAboutActivity.class));
                return true;
            case android.R.id.home:
                String[] parents = getParentClassNamesArray();
                // With no parents, Up only finishes this screen; otherwise CLEAR_TOP reuses the
                // parent if it is already in the task and drops the screens above it.
                if (parents.length > 0) {
                    Intent up = new Intent().setClassName(this, parents[0]);
                    up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(up);
                }
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
