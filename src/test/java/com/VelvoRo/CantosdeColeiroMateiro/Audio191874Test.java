/*
 * Drives the Audio191874 playlist screen end to end under Robolectric. Each test opens it from the
 * start screen by its title, then acts through row clicks, buttons, the options and context menus,
 * and dialogs. It checks playback state, views, toasts, started activities and services, and
 * recorded broadcasts. The ScreenTestSupport field exposes the host, the app and the audio state
 * that all helpers and tests share. The titles array, read right after opening, is the reference
 * every check compares against, so its order must match the list rows. Broadcast checks compare
 * whole ordered lists, so an extra or reordered action fails them.
 */
package com.VelvoRo.CantosdeColeiroMateiro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * Robolectric gives each test a fresh simulated Android application, so each test reaches the
 * screen again from the start screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio191874Test {
    /**
     * Package name plus the trailing dot, used to build class names, broadcast prefixes and extra
     * keys.
     */
    private static final String P = "com.VelvoRo.CantosdeColeiroMateiro.";
    /**
     * Prefix of the playlist manager's broadcast actions; the expected lists hold only the part
     * after it, such as PLAYLIST_SAVED.
     */
    private static final String MANAGER = P + "Audio191874.PlaylistManager.broadcast.";
    /**
     * The screen's title string, used to find this screen's entry on the start screen when
     * opening, reopening or tapping.
     */
    private static final int TITLE = R.string.Audio191874_activity_title;
    /**
     * JUnit builds a new test object per test method, so each test gets its own support object.
     */
    private final ScreenTestSupport s = new ScreenTestSupport();
    private Audio191874 screen;
    /**
     * Track titles in list order; index i is expected both as the text of row i and as the item
     * played from row i.
     */
    private String[] titles;

    /**
     * Runs before every test, so each test starts on a newly opened screen whose list is already
     * in place.
     */
    @Before
    public void openFromStartScreen() {
        screen = s.open(TITLE);
        titles = screen.getResources().getStringArray(R.array.Audio191874_track_titles);
    }

    /**
     * Casts the found view to TextView, so an id naming another view type fails with
     * ClassCastException, and a missing id fails on null.
     */
    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        // Searches the window of whichever activity the host shows now, so it still finds views
        // after a recreate has replaced screen.
        return text(s.host.current().getWindow().getDecorView(), id);
    }

    private void playRow(int position) {
        // The settle step follows the click because callers check playback state and labels right
        // after this returns.
        s.row(position).performClick();
        s.settle();
    }

    private String sharedText() {
        // getNextStartedActivity removes the record it returns, so a second call sees the next
        // start, or null if there was none.
        return shadowOf(s.host.current()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void listsItsTracksThroughTheManager() {
        // A first visit with no saved list yields these three actions in this order: not loaded,
        // expanded from resources, saved.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), s.broadcasts(MANAGER));
        assertEquals(titles.length, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        // Each row's android.R.id.text1 holds its title, in the same order as the resource array.
        assertEquals(titles[2], text(s.row(2), android.R.id.text1));

        // In again: the list saved a moment ago is fresh, so it is loaded, not expanded.
        s.host.current().finish();
        s.settle();
        // Clearing the recorded broadcasts before re-entering leaves only the second visit's
        // actions; without it the first visit's three would lead the list.
        shadowOf(s.app).clearBroadcastIntents();
        // Re-enters the way a user does, by tapping the title text on the start screen.
        s.host.tap(screen.getString(TITLE));
        s.settle();
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), s.broadcasts(MANAGER));
    }

    @Test
    public void tappingARowPlaysThatTrack() {
        playRow(1);
        assertTrue(s.audio().isPlaying());
        assertEquals(titles[1], s.audio().getCurrentItem().title);
    }

    @Test
    public void playPauseAndStopButtons() {
        // Play with no row chosen still starts playback, and the pause button becomes visible.
        s.click(R.id.play);
        assertTrue(s.audio().isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        s.click(R.id.pause);
        assertTrue(s.audio().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Stop is reached here from the paused state, not from playing.
        s.click(R.id.stop);
        assertTrue(s.audio().isStopped());
    }

    @Test
    public void prevAndNext() {
        // Starting on row 0 means next lands on row 1 and prev returns to row 0, so neither end of
        // the list is crossed.
        playRow(0);
        s.click(R.id.next);
        assertEquals(titles[1], s.audio().getCurrentItem().title);
        s.click(R.id.prev);
        assertEquals(titles[0], s.audio().getCurrentItem().title);
    }

    @Test
    public void shuffleOnWithTheButtonOffInTheMenuAndRemembered() {
        // The indicator button turns shuffle on and confirms it with a toast.
        s.click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, s.audio().getPlaylistMode());

        // Reopening checks that the mode outlives the screen instance: the new instance's menu
        // must show shuffle on as checked.
        screen = s.reopen(TITLE);
        // A MenuBuilder stands in for the action bar; create then prepare follows the platform
        // order, so state applied while preparing is included.
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        // Turning shuffle off goes through the options menu, not the indicator.
        s.menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, s.audio().getPlaylistMode());
    }

    @Test
    public void repeatCyclesOffOneAll() {
        // The button steps OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; each step swaps the
        // indicator drawable, checked by the resource it was created from.
        ImageView indicator = (ImageView) screen.findViewById(R.id.indicator_repeat);
        s.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, s.audio().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(indicator.getDrawable()).getCreatedFromResId());
        s.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, s.audio().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(indicator.getDrawable()).getCreatedFromResId());
        s.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, s.audio().getRepeatMode());
        // Only the return to OFF is confirmed by a toast in this check.
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        playRow(0);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag reports it; progress is in
        // milliseconds, so 2000 ms shows as 0:02.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        s.settle();
        // Integer division keeps whole seconds, so any position from 2000 to 2999 ms passes while
        // the track keeps playing.
        assertEquals(2, s.audio().getPosition() / 1000);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void timeAndTitleFollowPlayback() {
        playRow(2);
        assertEquals(titles[2], text(R.id.track_title));
        // The third track's length shows as 0:05 in m:ss form.
        assertEquals("0:05", text(R.id.time_total));
        s.click(R.id.stop);
        // After stop the title is blank and the elapsed time is reset to 0:00.
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void theTimeStopsBlinkingWhenThePausedScreenIsLeft() {
        // Pausing first means the screen is left in the paused state, which is the case this test
        // covers.
        playRow(2);
        s.click(R.id.pause);
        assertFalse(s.timeBlinksAfterLeaving());
    }

    @Test
    public void shareSendsTheNowPlayingText() {
        playRow(1);
        // The options-menu share sends the playing title through the listening_to format string.
        s.menu(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, titles[1]), sharedText());
    }

    @Test
    public void refreshExpandsTheListAgain() {
        // Cleared first so only refresh's actions are compared; refresh expands again even though
        // a fresh saved list exists, unlike re-entry, which loads it.
        shadowOf(s.app).clearBroadcastIntents();
        s.menu(R.id.refresh);
        s.settle();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), s.broadcasts(MANAGER));
        assertEquals(titles[0], text(s.row(0), android.R.id.text1));
    }

    @Test
    public void goToCurrentTrack() {
        // Nothing has been played yet, so there is no current track and only a toast results.
        s.menu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsProgressThenTheInfoPage() {
        // Track info first shows a progress dialog; the info page replaces it only after settling.
        s.contextItem(1, R.string.audio_context_menu_track_info);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        s.settle();
        View page = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals(titles[1], text(page, R.id.title_text));
        assertEquals(screen.getResources().getStringArray(R.array.Audio191874_track_descriptions)[1],
                text(page, R.id.description_text));
        // The artist line is hidden for these tracks.
        assertEquals(View.GONE, page.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void setAsRingtoneGoesThroughBothPermissionStepsToTheService() {
        // Mounted storage plus a denied write-settings op make the flow stop first at the system
        // settings page.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager ops = (AppOpsManager) s.app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED denies the write-settings op for this uid and package, so confirming must
        // lead to the settings page.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), s.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        s.contextItem(0, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the work posted by the confirm click has run before the started
        // activity is looked for.
        shadowOf(Looper.getMainLooper()).idle();
        // The intent is kept because the result below must be delivered against the same request.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // The user allows it and comes back; then the storage permission is asked and granted.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), s.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Result code 0 is RESULT_CANCELED, yet the flow goes on, so the next step depends on the
        // op mode set above, not on the result code.
        shadowOf(screen).receiveResult(settings, 0, null);
        // The storage permission is requested with code 1, and the result call below repeats that
        // code.
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(s.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granted in the app shadow before the result is reported, so any re-check by the screen
        // also finds it held.
        screen.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_GRANTED });
        // peek leaves the start queued; TYPE_RINGTONE follows from choosing the ringtone item.
        Intent service = shadowOf(s.app).peekNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), service.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_RINGTONE, service.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
        s.settle();
        // The ringtone service broadcasts under its own prefix, and only RINGTONE_SET is expected
        // there.
        assertEquals(Arrays.asList("RINGTONE_SET"), s.broadcasts(P + "SetRingtoneService."));
    }

    @Test
    public void shareTheTrack() {
        // The context-menu share uses the same listening_to text, here for row 2's track.
        s.contextItem(2, R.string.audio_context_menu_share);
        assertEquals(screen.getString(R.string.listening_to, titles[2]), sharedText());
    }

    @Test
    public void rotationKeepsTheDialogAndTheList() {
        playRow(0);
        s.contextItem(1, R.string.audio_context_menu_track_info);
        s.settle();
        // recreate destroys and rebuilds the activity as a rotation does; the host then shows a
        // new instance, while screen still points to the old one.
        screen.recreate();
        s.settle();
        Audio191874 after = (Audio191874) s.host.current();
        assertTrue(after != screen);
        // Android shows the saved managed dialog again; Robolectric's showDialog shadow does not.
        after.showDialog(2);
        Dialog page = ShadowDialog.getLatestDialog();
        assertEquals(titles[1], text(page.findViewById(R.id.scrollview), R.id.title_text));
        // text(id) reads from the new instance, so this checks that the playing title survived the
        // rebuild.
        assertEquals(titles[0], text(R.id.track_title));
        assertEquals(titles[2], text(s.row(2), android.R.id.text1));
    }

    @Test
    public void trackInfoPendingAcrossARotationIsShownBeforeTheListIsBack() {
        // The support helper rotates while row 1's info is still loading; the info page must still
        // appear afterwards.
        s.rotateWhileTrackInfoIsPending(1);
        assertEquals(titles[1], text(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview), R.id.title_text));
    }
}
