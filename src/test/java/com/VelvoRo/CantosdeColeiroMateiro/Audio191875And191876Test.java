/*
 * Runs one set of end-to-end screen tests once per parameter row. Each row names a screen class,
 * its title string and its track title and description arrays. The constructor stores the row, and
 * the before-step opens the screen by its title and checks that it is that class. Every test then
 * compares against the titles from the row's array. Manager broadcasts are matched on the part
 * after a prefix built from the class name, so both screens share the same expected action lists.
 * Beyond what the Audio191874 tests check, these screens are also tested for blinking while
 * playing, an exact seek when paused, repeat set from the menu, and notification and alarm sounds.
 */
package com.VelvoRo.CantosdeColeiroMateiro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * The playlist screens Audio191875 and Audio191876, each reached from the start screen and driven
 * through its own controls, menus and services.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Audio191875And191876Test {
    /**
     * Package name plus the trailing dot, used to build class names, broadcast prefixes and extra
     * keys.
     */
    private static final String P = "com.VelvoRo.CantosdeColeiroMateiro.";

    /**
     * name = {0} labels each run with the class name from the first column.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each row is passed by position to the constructor: class name, title string id, titles
        // array id, descriptions array id; a new screen needs all four.
        return Arrays.<Object[]>asList(
                new Object[] { "Audio191875", R.string.Audio191875_activity_title, R.array.Audio191875_track_titles, R.array.Audio191875_track_descriptions },
                new Object[] { "Audio191876", R.string.Audio191876_activity_title, R.array.Audio191876_track_titles, R.array.Audio191876_track_descriptions });
    }

    private final String name;
    private final int title;
    private final int titlesRes;
    private final int descriptionsRes;
    private final ScreenTestSupport s = new ScreenTestSupport();
    /**
     * Typed as Activity because the rows open different classes, so only Activity methods are
     * called on it.
     */
    private Activity screen;
    private String[] titles;

    public Audio191875And191876Test(String name, int title, int titlesRes, int descriptionsRes) {
        this.name = name;
        this.title = title;
        this.titlesRes = titlesRes;
        this.descriptionsRes = descriptionsRes;
    }

    @Before
    public void openFromStartScreen() {
        screen = s.open(title);
        // Fails early if the title leads elsewhere: the opened class must be the package prefix
        // plus the row's name.
        assertEquals(P + name, screen.getClass().getName());
        titles = screen.getResources().getStringArray(titlesRes);
    }

    private String manager() {
        // Built from the row's name; for the first row it gives the package prefix plus
        // Audio191875.PlaylistManager.broadcast.
        return P + name + ".PlaylistManager.broadcast.";
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        // Looks in the activity the host shows now, so it works after a recreate.
        return text(s.host.current().getWindow().getDecorView(), id);
    }

    private void playRow(int position) {
        // Callers check playback right after this, so the settle step must come after the click.
        s.row(position).performClick();
        s.settle();
    }

    private String sharedText() {
        // Removes the started-activity record it reads; null if nothing was started.
        return shadowOf(s.host.current()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void listsItsTracksThroughTheManager() {
        // First visit: not loaded, expanded, then saved, in that order.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), s.broadcasts(manager()));
        assertEquals(titles.length, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(titles[1], text(s.row(1), android.R.id.text1));

        // In again: the list saved a moment ago is fresh, so it is loaded, not expanded.
        s.host.current().finish();
        s.settle();
        // Only the second visit's actions remain after this clear.
        shadowOf(s.app).clearBroadcastIntents();
        s.host.tap(screen.getString(title));
        s.settle();
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), s.broadcasts(manager()));
        // The loaded list still puts the first title in row 0.
        assertEquals(titles[0], text(s.row(0), android.R.id.text1));
    }

    @Test
    public void tappingARowPlaysThatTrack() {
        playRow(1);
        assertTrue(s.audio().isPlaying());
        assertEquals(titles[1], s.audio().getCurrentItem().title);
    }

    @Test
    public void playPauseAndStopButtons() {
        s.click(R.id.play);
        assertTrue(s.audio().isPlaying());
        // On these screens the play button is gone while playing, and it returns once paused.
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        s.click(R.id.pause);
        assertTrue(s.audio().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        s.click(R.id.stop);
        assertTrue(s.audio().isStopped());
    }

    @Test
    public void prevAndNext() {
        playRow(0);
        s.click(R.id.next);
        assertEquals(titles[1], s.audio().getCurrentItem().title);
        s.click(R.id.prev);
        assertEquals(titles[0], s.audio().getCurrentItem().title);
    }

    @Test
    public void shuffleOnWithTheButtonOffInTheMenuAndRemembered() {
        // The indicator turns shuffle on and confirms it with a toast.
        s.click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, s.audio().getPlaylistMode());

        // Reopening checks that the mode is kept and shown as checked in the new instance's menu.
        screen = s.reopen(title);
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        s.menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, s.audio().getPlaylistMode());
    }

    @Test
    public void repeatCyclesWithTheButtonAndIsSetInTheMenu() {
        ImageView indicator = (ImageView) screen.findViewById(R.id.indicator_repeat);
        // The button cycle is the same as on Audio191874; only the ONE_TRACK drawable is checked.
        s.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, s.audio().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(indicator.getDrawable()).getCreatedFromResId());
        s.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, s.audio().getRepeatMode());
        s.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, s.audio().getRepeatMode());
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());

        // Sets single repeat through the menu, then reopens to check that the mode was kept and
        // shows as checked.
        s.menu(R.id.repeat_mode_single);
        screen = s.reopen(title);
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        playRow(0);
        // Pausing first stops the position from moving after the seek, so the exact 2000 ms can be
        // asserted.
        s.click(R.id.pause);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        s.settle();
        assertEquals(2000, s.audio().getPosition());
        // 2000 ms shows as 0:02 in m:ss form.
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void timeAndTitleFollowPlaybackAndTheTimeBlinksWhilePlaying() {
        playRow(1);
        assertEquals(titles[1], text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        View time = screen.findViewById(R.id.time_current);
        // Remembers the label's visibility, then advances the main-looper clock 500 ms; a
        // different value means it toggled an odd number of times in that span.
        int shown = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(shown, time.getVisibility());

        // These screens blink while playing, as their comments say; a pause holds the label still.
        s.click(R.id.pause);
        // Taken after the pause, so the paused label's state is what is compared 1500 ms later.
        shown = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(shown, time.getVisibility());

        s.click(R.id.stop);
        // After stop the title is blank and the time is back at 0:00.
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void theTimeStopsBlinkingWhenThePlayingScreenIsLeft() {
        playRow(1);
        // Left while playing, the state in which these screens blink.
        assertFalse(s.timeBlinksAfterLeaving());
    }

    @Test
    public void shareSendsTheNowPlayingText() {
        playRow(1);
        s.menu(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, titles[1]), sharedText());
    }

    @Test
    public void refreshExpandsTheListAgain() {
        // Cleared so only refresh's actions are compared; refresh expands even though a saved list
        // exists.
        shadowOf(s.app).clearBroadcastIntents();
        s.menu(R.id.refresh);
        s.settle();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), s.broadcasts(manager()));
        assertEquals(titles[0], text(s.row(0), android.R.id.text1));
    }

    @Test
    public void goToCurrentTrack() {
        // Nothing has played yet, so there is no current track and a toast is shown.
        s.menu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsProgressThenTheInfoPage() {
        // A progress dialog shows first; the info page follows only after settling.
        s.contextItem(1, R.string.audio_context_menu_track_info);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        s.settle();
        View page = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals(titles[1], text(page, R.id.title_text));
        assertEquals(screen.getResources().getStringArray(descriptionsRes)[1], text(page, R.id.description_text));
        // The shoutcast line is hidden for these tracks.
        assertEquals(View.GONE, page.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void setAsRingtoneGoesThroughBothPermissionStepsToTheService() {
        // Mounted storage plus a denied write-settings op make the flow stop first at the system
        // settings page.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager ops = (AppOpsManager) s.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), s.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        s.contextItem(0, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        s.settle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // The user allows it and comes back; then the storage permission is asked and granted.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), s.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Result code 0 is RESULT_CANCELED, yet the flow goes on once the op is allowed, so it
        // depends on the op mode rather than the result code.
        shadowOf(screen).receiveResult(settings, 0, null);
        // The storage permission is requested with code 1, which the result call repeats.
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(s.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_GRANTED });
        // peek leaves the start queued; TYPE_RINGTONE follows from the chosen item.
        Intent service = shadowOf(s.app).peekNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), service.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_RINGTONE, service.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
        s.settle();
        assertEquals(Arrays.asList("RINGTONE_SET"), s.broadcasts(P + "SetRingtoneService."));
    }

    @Test
    public void notificationAndAlarmGoStraightToTheServiceWhenBothPermissionsAreHeld() {
        // Both the storage permission and the write-settings op are granted up front, so choosing
        // an item must start the service at once, with no dialog or settings page.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager ops = (AppOpsManager) s.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), s.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(s.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        s.contextItem(0, R.string.audio_context_menu_notification_sound);
        // getNextStartedService removes the start it returns, so the next call sees the alarm
        // start.
        assertEquals(RingtoneManager.TYPE_NOTIFICATION,
                shadowOf(s.app).getNextStartedService().getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
        s.contextItem(1, R.string.audio_context_menu_alarm_sound);
        Intent service = shadowOf(s.app).getNextStartedService();
        assertEquals(RingtoneManager.TYPE_ALARM, service.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
        // The item parcel carries row 1's title, which ties the service call to the chosen row.
        assertEquals(titles[1], ((AudioItem) service.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
    }

    @Test
    public void shareTheTrack() {
        // The context-menu share uses the listening_to text with row 1's title.
        s.contextItem(1, R.string.audio_context_menu_share);
        assertEquals(screen.getString(R.string.listening_to, titles[1]), sharedText());
    }

    @Test
    public void rotationKeepsTheDialogAndTheList() {
        playRow(0);
        s.contextItem(1, R.string.audio_context_menu_track_info);
        s.settle();
        // These screens show the info dialog again by themselves after recreate, unlike
        // Audio191874, whose test has to call showDialog.
        screen.recreate();
        s.settle();
        Dialog page = ShadowDialog.getLatestDialog();
        assertTrue(page.isShowing());
        assertEquals(titles[1], text(page.findViewById(R.id.scrollview), R.id.title_text));
        // Read from the rebuilt instance: the playing title survives.
        assertEquals(titles[0], text(R.id.track_title));
        assertEquals(titles[1], text(s.row(1), android.R.id.text1));
    }

    @Test
    public void trackInfoPendingAcrossARotationIsShownBeforeTheListIsBack() {
        // The helper rotates while row 1's info is still loading; the info page must still appear.
        s.rotateWhileTrackInfoIsPending(1);
        assertEquals(titles[1], text(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview), R.id.title_text));
    }
}
