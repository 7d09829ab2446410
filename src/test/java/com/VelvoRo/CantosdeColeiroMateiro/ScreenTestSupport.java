/*
 * Holds one AppHost and the application for screen tests. open() starts the host with its output
 * discarded and taps a title row, and every helper that changes the screen ends with settle(), so
 * services and broadcasts finish before a test reads host.current(). Other helpers reach the
 * screen's views, options menu and row context menu, bind AudioService directly, and read
 * broadcast actions back through a prefix filter. The constructor makes background tasks run
 * inline, and the rotation helper drops them for a moment to keep a track-info read pending.
 */
package com.VelvoRo.CantosdeColeiroMateiro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Reaches a playlist screen as the app does, through AppHost: the start screen, a tap on the
 * screen's row, and Android's part (started and bound services, broadcasts) in settle().
 */
final class ScreenTestSupport {
    final AppHost host = new AppHost();
    final Application app = RuntimeEnvironment.getApplication();

    ScreenTestSupport() {
        // Background tasks (track info) run where they are started, so a test never races them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    void settle() {
        host.settle();
    }

    /** Starts the app, taps the start-screen row showing the title and returns the screen. */
    @SuppressWarnings("unchecked")
    <T extends Activity> T open(int titleRes) {
        // The host's printed output is thrown away, since every byte written is ignored.
        host.start(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
            }
        }));
        host.tap(app.getString(titleRes));
        settle();
        // Unchecked: the caller's T must match the opened screen, or the assignment at the call
        // site throws ClassCastException.
        return (T) host.current();
    }

    /** Leaves the screen for the start screen and opens it again from its row. */
    @SuppressWarnings("unchecked")
    <T extends Activity> T reopen(int titleRes) {
        // Finishing and settling returns to the start screen before its row is tapped.
        host.current().finish();
        settle();
        host.tap(app.getString(titleRes));
        settle();
        return (T) host.current();
    }

    /** The AudioService the screens bind. */
    AudioService audio() {
        // One-element array so the anonymous connection can hand back the binder.
        final IBinder[] bound = new IBinder[1];
        app.bindService(new Intent(app, AudioService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                bound[0] = service;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // The connection callback arrives only while settling, so bound[0] is null before this.
        settle();
        return (AudioService) ((ServiceBinder<?>) bound[0]).serviceReference.get();
    }

    /** Clicks the view with the id in the screen, then lets the app settle. */
    void click(int id) {
        host.current().findViewById(id).performClick();
        settle();
    }

    /** Selects the options-menu item with the id (sub-menu items too); does not settle. */
    boolean menu(int id) {
        // The item carries only the id; returns whether the screen handled it.
        return host.current().onOptionsItemSelected(new RoboMenuItem(id));
    }

    /** The row of the screen's list at the position, once the app has settled. */
    View row(int position) {
        settle();
        RecyclerView list = (RecyclerView) host.current().findViewById(R.id.recycler);
        // The position must be laid out; otherwise the holder is null and this throws.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses the row and taps the item showing the text in its context menu; does not settle. */
    void contextItem(int position, int textRes) {
        row(position).performLongClick();
        // The long press shows the context menu as the latest dialog, read as an AlertDialog with
        // a ListView.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (app.getString(textRes).equals(String.valueOf(items.getItemAtPosition(i)))) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, items.getItemIdAtPosition(i));
                return;
            }
        }
        // Reached only when no entry shows the text.
        throw new AssertionError("No context-menu item " + app.getString(textRes));
    }

    /**
     * Asks for the row's track info while its read is still running, rotates the screen, and does
     * Android's part before the manager has sent the list back: the restored progress dialog is
     * prepared again. Then lets the app settle and returns the rotated screen.
     */
    Activity rotateWhileTrackInfoIsPending(int position) {
        // Tasks are now dropped, so the track-info read stays pending across the rotation.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        contextItem(position, R.string.audio_context_menu_track_info);
        host.current().recreate();
        // Only the main looper is idled, not settle(), so the manager has not yet sent its list
        // back.
        shadowOf(Looper.getMainLooper()).idle();
        // Inline running is restored before settling, so later tasks complete.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Activity rotated = host.current();
        // Must happen before settle(), so the dialog is prepared before the list arrives.
        rotated.showDialog(3);
        settle();
        return rotated;
    }

    /** Leaves the screen and tells whether its time label still changes half a second later. */
    boolean timeBlinksAfterLeaving() {
        View time = host.current().findViewById(R.id.time_current);
        host.current().finish();
        settle();
        int left = time.getVisibility();
        // Any change in visibility after 500 ms means a blink timer is still running for the
        // finished screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return time.getVisibility() != left;
    }

    /** The actions of the broadcasts sent so far that start with the prefix, in order. */
    List<String> broadcasts(String prefix) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction() != null && intent.getAction().startsWith(prefix)) {
                // Keeps only the part after the prefix: with prefix "x." the action
                // "x.PLAYLIST_SAVED" gives "PLAYLIST_SAVED".
                actions.add(intent.getAction().substring(prefix.length()));
            }
        }
        return actions;
    }
}
