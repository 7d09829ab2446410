package com.VelvoRo.CantosdeColeiroMateiro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reaches a playlist screen as the app does, through AppHost: the start screen, a tap on the
 * screen's row, and Android's part (started and bound services, broadcasts) in host.settle().
 */
final class ScreenTestSupport {
    final AppHost host = new AppHost();
    final Application app = RuntimeEnvironment.getApplication();

    /** Starts the app, taps the start-screen row showing the title and returns the screen. */
    @SuppressWarnings("unchecked")
    <T extends Activity> T open(int titleRes) {
        host.start(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
            }
        }));
        host.tap(app.getString(titleRes));
        return (T) host.current();
    }

    /** The AudioService the screens bind. */
    AudioService audio() {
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
        host.settle();
        return (AudioService) ((ServiceBinder<?>) bound[0]).serviceReference.get();
    }

    /** Clicks the view with the id in the screen, then lets the app settle. */
    void click(int id) {
        host.current().findViewById(id).performClick();
        host.settle();
    }

    /** Selects the options-menu item with the id (sub-menu items too); does not settle. */
    boolean menu(int id) {
        return host.current().onOptionsItemSelected(new RoboMenuItem(id));
    }

    /** The list row at the position, laid out. */
    View row(int position) {
        host.settle();
        RecyclerView list = (RecyclerView) host.current().findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses the row and returns the context menu the screen shows for it. */
    Dialog longPress(int position) {
        row(position).performLongClick();
        return ShadowDialog.getLatestDialog();
    }

    /** The actions of the broadcasts sent so far that start with the prefix, in order. */
    List<String> broadcasts(String prefix) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction() != null && intent.getAction().startsWith(prefix)) {
                actions.add(intent.getAction().substring(prefix.length()));
            }
        }
        return actions;
    }
}
