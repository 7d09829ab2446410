/*
 * Lists the titles from ROWS in a simple list and, on a tap, opens the class paired with that row.
 * setContentView fills the list and makes the activity its click listener, so onItemClick receives
 * the tapped position. The other overrides give the base class fixed answers for a top-level
 * screen.
 */
package com.VelvoRo.CantosdeColeiroMateiro;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start screen: one row for each playlist screen and one for the store link; a tap opens the
 * row's target.
 */
public class Dashboard000 extends ActionBarListDashboardActivity
{
    /** Pairs of a row's title and the class it opens. */
    private static final Object[] ROWS = {
            R.string.Audio191869_activity_title, Audio191869.class,
            R.string.Audio191870_activity_title, Audio191870.class,
            R.string.Audio191872_activity_title, Audio191872.class,
            R.string.Audio191873_activity_title, Audio191873.class,
            R.string.Audio191874_activity_title, Audio191874.class,
            R.string.Audio191875_activity_title, Audio191875.class,
            R.string.Audio191876_activity_title, Audio191876.class,
            R.string.Market132092_title, Market132092.class,
    };

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.dashboard_list);
        // Each row takes two slots of ROWS, so 16 entries give 8 titles; the array must keep its
        // pairs in title, class order.
        String[] titles = new String[ROWS.length / 2];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString((Integer) ROWS[2 * i]);
        }
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Position p reads slot 2p+1, e.g. position 7 reads slot 15, Market132092.class.
        Class<?> target = (Class<?>) ROWS[2 * position + 1];
        // The store row goes to Market132092's runIntent with this activity instead of being
        // started as an activity.
        if (target == Market132092.class) {
            new Market132092().runIntent(this);
        } else {
            startActivity(new Intent(this, target));
        }
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // No parent classes, matching isParentReachable returning false.
        return new String[0];
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Dashboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
}
