/*
 * Checks PlaylistAdapter inside a RecyclerView laid out at 480 by 800 pixels on a bare Activity.
 * Rows use the platform two-line layout, binding each track's title to text1 and its description
 * to text2, and the row at the playlist's current index is activated. Clicks and long presses
 * reach the test as the row's index through the two listener interfaces, which record them in
 * lists.
 */
package com.VelvoRo.CantosdeColeiroMateiro;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    @Test
    public void rowsShowTheTracksAndReportTapsAndLongPresses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Playlist playlist = new Playlist.PlaylistExpander(activity).withTracks(activity,
                R.array.Audio191870_track_files, R.array.Audio191870_track_titles,
                R.array.Audio191870_track_descriptions, R.array.Audio191870_track_types).build();
        // Current index 1, so only the second row is activated.
        playlist.setCurrentIndex(1);
        final List<Integer> taps = new ArrayList<>();
        final List<Integer> menus = new ArrayList<>();
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new PlaylistAdapter(activity, new PlaylistAdapter.TrackSelectListener() {
            @Override
            public void onItemClick(int index) {
                taps.add(index);
            }
        }, new PlaylistAdapter.ContextMenuListener() {
            @Override
            public void onCreateTrackContextMenu(ContextMenu menu, int index) {
                menus.add(index);
                // Gives the context menu one item whose id is the row index.
                menu.add(0, index, 0, "info");
            }
        }, playlist, android.R.layout.simple_list_item_2));
        activity.setContentView(recycler);
        // Measuring and laying out by hand creates the row views; without it the RecyclerView has
        // no children to check.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);

        assertEquals(2, recycler.getChildCount());
        View second = recycler.getChildAt(1);
        assertEquals(playlist.getItem(1).title, ((TextView) second.findViewById(android.R.id.text1)).getText().toString());
        assertEquals(playlist.getItem(1).description, ((TextView) second.findViewById(android.R.id.text2)).getText().toString());
        assertTrue(second.isActivated());
        assertFalse(recycler.getChildAt(0).isActivated());

        second.performClick();
        assertEquals(1, (int) taps.get(0));
        // A long press on row 0 goes through the context-menu listener, which records index 0.
        assertTrue(recycler.getChildAt(0).performLongClick());
        assertEquals(0, (int) menus.get(0));
        assertNotNull(((PlaylistAdapter) recycler.getAdapter()).getItem(0));
    }
}
