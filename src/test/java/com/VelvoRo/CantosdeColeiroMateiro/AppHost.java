/*
 * Plays the Android system's role for the app inside Robolectric. A stack of activity controllers
 * stands for the back stack, and a map holds one instance per service class. settle repeatedly
 * drains loopers, started services and started or finished activities until nothing changes. start
 * opens the launcher screen; each tap searches the showing dialog, then the front activity, then
 * the options menu, clicks what it finds, settles and prints. start must come before tap, current
 * or print, since those read the top screen.
 */
package com.VelvoRo.CantosdeColeiroMateiro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import android.support.v7.view.menu.MenuBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.PrintStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs the app in its host here, Robolectric, doing the part Android would: it starts the launcher
 * activity named in the manifest, runs the services the app starts or binds, and prints what each
 * screen shows (toolbar title, list rows, visible texts, menu, dialogs and toasts). The texts given
 * in -Dtaps, separated by '|', are tapped in turn: a list row, a button (by text, description or
 * id name), a dialog button or an options-menu item.
 *
 * <pre>mvn -q test -Dtest=AppHost -Dtaps="..."</pre>
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost
{
    /**
     * Robolectric's application for the running test; the package name, package manager and
     * started-service queue all come from it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name. A service is created once, on first use, and reused for later starts
     * and for the bind.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * The top of the deque is the screen in front: open pushes onto it, and a finished screen is
     * popped.
     */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private PrintStream out = System.out;
    /**
     * The dialog seen by the previous print, so a dialog that is still showing is not printed
     * again.
     */
    private Dialog lastDialog;
    /**
     * Number of toasts already reported; print shows the latest toast only when the shown count
     * has grown past this.
     */
    private int toastCount;

    @Test
    public void run()
    {
        String taps = System.getProperty("taps", "");
        start(System.out);
        // The regex \| splits at each bar. Empty pieces, such as those from an empty property or a
        // trailing bar, are skipped, so with no taps only the start screen is printed.
        for (String text : taps.split("\\|")) {
            if (!text.isEmpty()) {
                tap(text);
            }
        }
    }

    /** Starts the launcher activity and prints its screen. */
    public Activity start(PrintStream printTo)
    {
        out = printTo;
        // A played track lasts five seconds on the host's media player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // get(0) takes the first launcher activity and throws when the manifest declares none.
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        main.setClassName(app, launcher.activityInfo.name);
        open(main);
        settle();
        print();
        return current();
    }

    public Activity current()
    {
        // peek returns null before start, so this throws until a screen is open.
        return screens.peek().get();
    }

    /** Taps the row, button, dialog button or menu item showing the text, then prints what follows. */
    public void tap(String text)
    {
        out.println("> " + text);
        // A showing dialog is searched first because it sits above the activity, and its buttons
        // may share text with the screen.
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = null;
        if (dialog != null && dialog.isShowing()) {
            view = find(dialog.getWindow().getDecorView(), text);
        }
        if (view == null) {
            view = find(current().getWindow().getDecorView(), text);
        }
        if (view != null) {
            click(view);
        } else {
            // Menu items are tried last, only when no visible view shows the text.
            MenuItem item = menuItem(text);
            if (item == null) {
                throw new IllegalArgumentException("Nothing shows \"" + text + "\"");
            }
            // The item comes from a freshly built menu, so the handler is called directly rather
            // than through a real menu view.
            current().onOptionsItemSelected(item);
        }
        settle();
        print();
    }

    private void click(View view)
    {
        // Walks from the found view up through its parents. For example, a list row's title
        // TextView that is not clickable leads to its row; when the row's parent is an
        // AdapterView, the row is item-clicked with its position and id. A RecyclerView row whose
        // itemView has a click listener is clickable, so it is clicked directly.
        for (View v = view; v.getParent() instanceof View; v = (View) v.getParent()) {
            View parent = (View) v.getParent();
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
            if (v.isClickable()) {
                v.performClick();
                return;
            }
        }
        // No list and no clickable view was found up to the root, so the found view itself gets
        // the click.
        view.performClick();
    }

    private View find(View view, String text)
    {
        // Invisible and gone views, and everything under them, cannot be tapped.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The search is depth-first, parent before children. When several views show the same
        // text, the first match in that order wins.
        if (text.equals(label(view))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A view's text, else its description, else (for a clickable view) its id's name. */
    private String label(View view)
    {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            return ((TextView) view).getText().toString();
        }
        if (view.getContentDescription() != null) {
            return view.getContentDescription().toString();
        }
        // Only clickable views with a real id fall back to the id name, so an icon button with no
        // text and no description can still be tapped by its id's entry name.
        if (view.isClickable() && view.getId() > 0) {
            try {
                return view.getResources().getResourceEntryName(view.getId());
            } catch (RuntimeException e) {
                return null;
            }
        }
        return null;
    }

    private Menu menu()
    {
        // A new MenuBuilder is made on every call and filled by the activity's own create and
        // prepare callbacks, so item visibility reflects the activity's state at this moment.
        Menu menu = new MenuBuilder(current());
        current().onCreateOptionsMenu(menu);
        current().onPrepareOptionsMenu(menu);
        return menu;
    }

    private MenuItem menuItem(String title)
    {
        return menuItem(menu(), title);
    }

    private MenuItem menuItem(Menu menu, String title)
    {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // String.valueOf turns a null title into the text null rather than throwing.
            if (item.isVisible() && title.equals(String.valueOf(item.getTitle()))) {
                return item;
            }
            // Submenus are searched even under an item whose own title did not match.
            if (item.hasSubMenu()) {
                MenuItem found = menuItem(item.getSubMenu(), title);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void open(Intent intent)
    {
        Class<? extends Activity> type;
        try {
            // Only explicit intents work here: getComponent is null for an implicit intent, and
            // this line then throws.
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ActivityController<? extends Activity> previous = screens.peek();
        if (previous != null) {
            // Follows Android's order: the old screen pauses, the new one is created and resumed,
            // then the old one stops.
            previous.pause();
        }
        screens.push(Robolectric.buildActivity(type, intent));
        // The binder is registered before setup, so a bindService call in the new activity's
        // lifecycle already finds it.
        bindable();
        screens.peek().setup();
        if (previous != null) {
            previous.stop();
        }
    }

    /** Android's part: runs the started services, follows started activities and finished ones. */
    public void settle()
    {
        // Stops only after five passes in a row with no work. Any pass that finds work resets the
        // count, so settling takes at least five 20 ms sleeps.
        for (int quiet = 0; quiet < 5; ) {
            // Read before idling, so work already queued on the main thread counts as busy.
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            // The services' worker threads first, then what they posted to the main thread.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
            Intent service;
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                // Calling onStartCommand directly is Android's part of startService. An
                // IntentService posts the intent to its worker looper, which the next pass idles.
                service(service.getComponent()).onStartCommand(service, 0, 0);
                busy = true;
            }
            Intent next = shadowOf(current()).getNextStartedActivity();
            if (next != null) {
                // Activities of other packages, such as a share or browser intent, are printed as
                // a URI and not opened.
                if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                    open(next);
                } else {
                    out.println("opens " + next.toUri(0));
                }
                busy = true;
            }
            // The last screen is never popped, so current always has a screen. The screen below is
            // restarted and resumed, as after a back press.
            if (current().isFinishing() && screens.size() > 1) {
                screens.pop().pause().stop().destroy();
                screens.peek().restart().resume();
                busy = true;
            }
            quiet = busy ? 0 : quiet + 1;
            try {
                // The pause gives worker threads time to post their results before the next check.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private Service service(ComponentName name)
    {
        Service service = services.get(name.getClassName());
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(name.getClassName()).asSubclass(Service.class))
                        .create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name.getClassName(), service);
        }
        return service;
    }

    /** The app binds AudioService alone: its binder answers every bindService call. */
    private void bindable()
    {
        // The class name is built from the package name and then looked up by reflection.
        ComponentName audio = new ComponentName(app, app.getPackageName() + ".AudioService");
        if (!services.containsKey(audio.getClassName())) {
            try {
                Class.forName(audio.getClassName());
            } catch (ClassNotFoundException e) {
                // A build with no AudioService class gets no binder registered here.
                return;
            }
            IBinder binder = service(audio).onBind(new Intent().setComponent(audio));
            // Robolectric answers later bindService calls for this component with this binder.
            shadowOf(app).setComponentNameAndServiceForBindService(audio, binder);
        }
    }

    /** Prints the screen in front, with a new dialog or toast. */
    public void print()
    {
        Activity activity = current();
        print(activity.getWindow().getDecorView(), "");
        StringBuilder items = new StringBuilder();
        Menu menu = menu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                items.append(items.length() > 0 ? ", " : "").append(menu.getItem(i).getTitle());
            }
        }
        out.println("  menu: " + items);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Printed only when it is a different dialog object from the one seen last; lastDialog is
        // updated even when no dialog shows.
        if (dialog != null && dialog.isShowing() && dialog != lastDialog) {
            out.println("  dialog:");
            print(dialog.getWindow().getDecorView(), "  ");
        }
        lastDialog = dialog;
        // shownToastCount counts every toast so far. A rise means at least one new toast, but only
        // the latest toast's text is printed.
        if (ShadowToast.shownToastCount() > toastCount) {
            toastCount = ShadowToast.shownToastCount();
            out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private void print(View view, String indent)
    {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A toolbar prints as its title line only; its children, including its menu buttons, are
        // not listed.
        if (view instanceof Toolbar) {
            out.println(indent + "== " + ((Toolbar) view).getTitle() + " ==");
            return;
        }
        // Text views print with their text. Clickable views that are not groups also print, using
        // the label fallback of description or id name.
        if (view instanceof TextView || (view.isClickable() && !(view instanceof ViewGroup))) {
            String label = label(view);
            if (label != null) {
                // Plain text is only indented, while anything clickable is shown in brackets, such
                // as [OK] for a dialog button.
                out.println(indent + (view instanceof TextView && !view.isClickable() ? "  " : "  [") + label
                        + (view instanceof TextView && !view.isClickable() ? "" : "]"));
            }
        }
        // Children are printed at the same indent, so nesting does not show in the output.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
