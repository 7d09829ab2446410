/*
 * Drives one audio screen end to end under Robolectric. Each test opens the screen from the start
 * screen through ScreenTestSupport, then acts through rows, buttons, menus, the seek bar and
 * context items, and checks the AudioService, visible views, toasts, started intents, dialogs and
 * broadcasts. The screen, its track titles and its descriptions come from three overridable
 * methods, so a subclass runs every test on another screen. Small helpers cover the recurring
 * steps: a row click followed by a settle, reading a view's text, checking visibility and moving
 * the main looper's clock.
 */
package com.VelvoRo.CantosdeColeiroMateiro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

/**
 * Every job of the screen, reached from the start screen. Audio191870Test runs the same jobs on
 * the twin screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio191869Test {
    /**
     * JUnit builds a new instance for each test, so every test gets its own support object.
     */
    final ScreenTestSupport s = new ScreenTestSupport();
    Activity screen;
    /**
     * Read in setup from the screen's own resources, so expected titles follow the same array the
     * list shows.
     */
    String[] titles;

    /**
     * Audio191870Test overrides this together with tracks and descriptions, and all three must
     * name resources of the same screen.
     */
    int title() {
        return R.string.Audio191869_activity_title;
    }

    int tracks() {
        return R.array.Audio191869_track_titles;
    }

    int descriptions() {
        return R.array.Audio191869_track_descriptions;
    }

    @Before
    public void openFromStartScreen() {
        screen = s.open(title());
        titles = screen.getResources().getStringArray(tracks());
    }

    String manager() {
        // Built from the runtime class name, so the twin screen's manager prefix follows without
        // an override.
        return "com.VelvoRo.CantosdeColeiroMateiro." + screen.getClass().getSimpleName() + ".PlaylistManager.broadcast.";
    }

    String text(int id) {
        return ((TextView) s.host.current().findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        // Only VISIBLE counts as shown. INVISIBLE and GONE both read as hidden, so the blink
        // checks hold whichever of the two the screen uses.
        return s.host.current().findViewById(id).getVisibility() == View.VISIBLE;
    }

    AudioService play(int row) {
        // The settle runs between the click and the read, so the returned service reflects the
        // chosen row.
        s.row(row).performClick();
        s.settle();
        return s.audio();
    }

    void tick(long millis) {
        // Moves the main looper's clock forward, running whatever was posted for that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void listsItsTracksThroughTheManager() {
        // On a first visit nothing is saved, so the manager reports that nothing was loaded, then
        // expands the list and saves it.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), s.broadcasts(manager()));
        assertEquals(titles.length, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(titles[titles.length - 1], ((TextView) s.row(titles.length - 1).findViewById(android.R.id.text1)).getText().toString());

        // In again: the list saved a moment ago is fresh, so it is loaded, not expanded.
        screen.finish();
        s.settle();
        // Clearing the recorded broadcasts keeps the first visit's three out of the next
        // comparison.
        shadowOf(s.app).clearBroadcastIntents();
        // After finish the start screen is current again, and the screen is reached by tapping its
        // title there.
        s.host.tap(screen.getString(title()));
        s.settle();
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), s.broadcasts(manager()));
    }

    @Test
    public void tappingARowPlaysThatTrack() {
        AudioService audio = play(1);
        assertTrue(audio.isPlaying());
        assertEquals(titles[1], audio.getCurrentItem().title);
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
    }

    @Test
    public void playPauseAndStopButtonsWhileTheTimeBlinksWhenPaused() {
        AudioService audio = play(0);
        s.click(R.id.pause);
        assertTrue(audio.isPaused());
        assertTrue(shown(R.id.play));
        // Half a second into the pause the current time is hidden. Pressing play then shows it
        // again.
        tick(500);
        assertFalse(shown(R.id.time_current));

        s.click(R.id.play);
        assertTrue(audio.isPlaying());
        assertTrue(shown(R.id.time_current));

        // Stop also resets the shown position to 0:00.
        s.click(R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void theTimeStopsBlinkingWhenThePausedScreenIsLeft() {
        play(0);
        s.click(R.id.pause);
        // The pause comes first, so the time is blinking when the screen is left.
        assertFalse(s.timeBlinksAfterLeaving());
    }

    @Test
    public void prevAndNextMoveThroughTheList() {
        AudioService audio = play(0);
        // Next from row 0 lands on row 1 and prev goes back, following list order.
        s.click(R.id.next);
        assertEquals(titles[1], audio.getCurrentItem().title);
        s.click(R.id.prev);
        assertEquals(titles[0], audio.getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatByButtonAndMenuAreRemembered() {
        s.click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // The repeat indicator cycles: the first press repeats the current song and the second
        // repeats all songs.
        s.click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        s.click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());

        // The next visit shows the modes chosen on this one.
        s.reopen(title());
        // A fresh MenuBuilder lets the test call the screen's menu callbacks directly and read the
        // check marks they set from the remembered modes.
        Menu menu = new MenuBuilder(s.host.current());
        s.host.current().onCreateOptionsMenu(menu);
        s.host.current().onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

        // Menu items then replace the remembered modes on the running service with sequential
        // order and one-track repeat.
        AudioService audio = play(0);
        s.menu(R.id.shuffle_mode_off);
        s.menu(R.id.repeat_mode_single);
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, audio.getPlaylistMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        AudioService audio = play(0);
        SeekBar bar = (SeekBar) s.host.current().findViewById(R.id.seekbar);
        // The listener is called with fromUser true, as a drag would call it. Progress counts
        // milliseconds, so 3000 seeks to 3 s and the time reads 0:03.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
        s.settle();
        assertEquals(3, audio.getPosition() / 1000);
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void timeAndTitleFollowPlayback() {
        play(1);
        assertEquals(titles[1], text(R.id.track_title));
        // Row 1's track totals 0:05. After 2.5 s of clock the current time reads 0:02, showing
        // whole seconds only.
        assertEquals("0:05", text(R.id.time_total));
        tick(2500);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void shareSendsTheNowPlayingText() {
        play(1);
        s.menu(R.id.share);
        // Taking the next started activity returns the plain ACTION_SEND intent that the share
        // item started.
        Intent send = shadowOf(s.host.current()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(screen.getString(R.string.listening_to, titles[1]), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsTheListAgain() {
        // Only the refresh's own broadcasts are compared: an expansion and a save, with no load
        // step.
        shadowOf(s.app).clearBroadcastIntents();
        s.menu(R.id.refresh);
        s.settle();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), s.broadcasts(manager()));
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        // No row has been played here, so there is no current track to go to.
        s.menu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsTheTrackAndSurvivesARotation() {
        s.contextItem(1, R.string.audio_context_menu_track_info);
        // A progress dialog shows first, and the info dialog replaces it after settling.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        s.settle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(titles[1], ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        // Descriptions are matched by the same row index as titles.
        String description = screen.getResources().getStringArray(descriptions())[1];
        assertEquals(description, ((TextView) info.findViewById(R.id.description_text)).getText().toString());

        s.host.current().recreate();
        s.settle();
        // Robolectric keeps showDialog's dialogs itself and does not bring them back after a
        // recreation, so the test does Android's part: the restored screen shows dialog 2 again.
        Activity rotated = s.host.current();
        // A different activity instance shows that the screen really was recreated.
        assertTrue(rotated != screen);
        rotated.showDialog(2);
        Dialog restored = ShadowDialog.getLatestDialog();
        // A new dialog object that still holds row 1's title shows the chosen track survived the
        // recreation. The list is also rebuilt to full length.
        assertTrue(restored != info);
        assertEquals(titles[1], ((TextView) restored.findViewById(R.id.title_text)).getText().toString());
        assertEquals(titles.length, ((RecyclerView) rotated.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void trackInfoPendingAcrossARotationIsShownBeforeTheListIsBack() {
        // The support rotates while the info is still loading, and the dialog shown afterwards
        // must still be for row 1.
        s.rotateWhileTrackInfoIsPending(1);
        assertEquals(titles[1], ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void aSoundGoesThroughBothPermissionStepsToSetRingtoneService() {
        // Storage is reported as mounted and write-settings as denied, so both permission steps
        // are needed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager ops = (AppOpsManager) s.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), s.app.getPackageName(), AppOpsManager.MODE_ERRORED);

        s.contextItem(1, R.string.audio_context_menu_notification_sound);
        s.settle();
        // OK on the explanation dialog leads to the system write-settings screen, which is started
        // for a result.
        s.host.tap(screen.getString(android.R.string.ok));
        Activity current = s.host.current();
        // Peeking leaves the intent queued, so it can be taken below and answered.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(current).peekNextStartedActivityForResult().intent.getAction());

        // Write-settings is set to allowed before the result comes back, and the storage
        // permission request checked next follows from that result.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), s.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(current).receiveResult(shadowOf(current).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(current).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(s.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The answer carries the request code the screen used, so it matches the screen's own
        // request.
        current.onRequestPermissionsResult(shadowOf(current).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent set = shadowOf(s.app).peekNextStartedService();
        // Granting storage starts SetRingtoneService with the notification type and the row's
        // AudioItem. The -1 default makes a missing type extra fail the check.
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra("com.VelvoRo.CantosdeColeiroMateiro.SetRingtoneService.RINGTONE_TYPE", -1));
        assertEquals(titles[1], ((AudioItem) set.getParcelableExtra("com.VelvoRo.CantosdeColeiroMateiro.SetRingtoneService.AUDIO_ITEM")).title);
        s.settle();
        // After settling, the service reports success with a RINGTONE_SET broadcast.
        assertEquals(Arrays.asList("RINGTONE_SET"), s.broadcasts("com.VelvoRo.CantosdeColeiroMateiro.SetRingtoneService."));
    }

    @Test
    public void theContextMenuSharesTheTrack() {
        // The context share for row 0 sends the same listening-to text as the menu share.
        s.contextItem(0, R.string.audio_context_menu_share);
        Intent send = shadowOf(s.host.current()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(screen.getString(R.string.listening_to, titles[0]), send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
