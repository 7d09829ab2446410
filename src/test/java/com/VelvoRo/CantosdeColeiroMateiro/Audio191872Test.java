/*
 * Exercises the Audio191872 screen with its real playlist manager and audio service. Setup opens
 * the screen from the start screen through ScreenTestSupport and keeps the AudioService, then each
 * test acts through rows, buttons, menus, the seek bar and context items. Checks compare against
 * the list's known track titles, saved preferences, toasts, dialogs, started intents and
 * broadcasts. One overridable method returns the screen number, which names both the title
 * resource and the manager's broadcast prefix, so a subclass can retarget every test.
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
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** Screen Audio191872 (and, through a subclass, 191873), reached from the start screen, with the real manager and services. */
@RunWith(RobolectricTestRunner.class)
public class Audio191872Test {
    /**
     * This prefix is shared by the manager and service broadcast prefixes and by the preference
     * file name.
     */
    private static final String P = "com.VelvoRo.CantosdeColeiroMateiro.";
    private final ScreenTestSupport s = new ScreenTestSupport();
    /**
     * Taken once in setup, and every test reads playback state from this same service.
     */
    private AudioService audio;

    /** The screen's number, which names its title and its manager. */
    String screen() {
        // Overriding this is enough to retarget every test, because both the title and the prefix
        // are built from it.
        return "191872";
    }

    private int titleRes() {
        // Looks the title up by name at run time. getIdentifier returns 0 for an unknown name, so
        // the screen number must match a string resource.
        return s.app.getResources().getIdentifier("Audio" + screen() + "_activity_title", "string", s.app.getPackageName());
    }

    @Before
    public void open() {
        s.open(titleRes());
        audio = s.audio();
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        // Searches the whole window through its decor view.
        return text(s.host.current().getWindow().getDecorView(), id);
    }

    private String title(int row) {
        // Reads the row's text1 label, which is the title the list shows.
        return ((TextView) s.row(row).findViewById(android.R.id.text1)).getText().toString();
    }

    private void play(int row) {
        s.row(row).performClick();
        s.settle();
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String shared() {
        // Takes the started activity off the queue, so each share is read only once.
        Intent send = shadowOf(s.host.current()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void listIsExpandedAndSavedByItsManagerThenLoadedOnTheNextVisit() {
        String manager = P + "Audio" + screen() + ".PlaylistManager.broadcast.";
        // On the first visit nothing is saved, so the list is expanded and then saved.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), s.broadcasts(manager));
        assertEquals("Canto 3 (tom agudo)", title(2));

        s.reopen(titleRes());
        List<String> sent = s.broadcasts(manager);
        // Broadcasts are not cleared here, so the first visit's three are skipped and only the
        // second visit's broadcasts are searched for a load.
        assertTrue(sent.subList(3, sent.size()).contains("PLAYLIST_LOADED"));
        assertEquals("Canto 1 (tom grave)", title(0));
    }

    @Test
    public void tappingARowPlaysThatTrack() {
        play(1);
        assertTrue(audio.isPlaying());
        assertEquals("Canto 2 (tom médio)", audio.getCurrentItem().title);
        // The playing row is marked activated.
        assertTrue(s.row(1).isActivated());
    }

    @Test
    public void playPauseAndStopButtons() {
        // Play works even before any row has been chosen.
        s.click(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, s.host.current().findViewById(R.id.pause).getVisibility());
        s.click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, s.host.current().findViewById(R.id.play).getVisibility());
        s.click(R.id.stop);
        assertTrue(audio.isStopped());
    }

    @Test
    public void prevAndNextMoveThePlayer() {
        play(1);
        s.click(R.id.next);
        assertEquals("Canto 3 (tom agudo)", audio.getCurrentItem().title);
        s.click(R.id.prev);
        assertEquals("Canto 2 (tom médio)", audio.getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreRemembered() {
        s.click(R.id.indicator_shuffle);
        assertEquals(s.app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        s.click(R.id.indicator_repeat);
        // Two presses of repeat reach repeating all songs, since the first press repeats the
        // current one.
        s.click(R.id.indicator_repeat);
        assertEquals(s.app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        // Modes are stored as enum names in the AudioActivity preferences file.
        assertEquals("SHUFFLE", s.app.getSharedPreferences(P + "AudioActivity", 0).getString("PLAYLIST_MODE", null));

        // Menu choices made before playing still apply once playback starts.
        s.menu(R.id.shuffle_mode_off);
        s.menu(R.id.repeat_mode_single);
        play(0);
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, audio.getPlaylistMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        assertEquals("ONE_TRACK", s.app.getSharedPreferences(P + "AudioActivity", 0).getString("REPEAT_MODE", null));
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        play(0);
        SeekBar bar = (SeekBar) s.host.current().findViewById(R.id.seekbar);
        // Progress counts milliseconds, so 3000 seeks to 3 s, shown as 0:03.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
        s.settle();
        assertEquals(3, audio.getPosition() / 1000);
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void timeAndTitleFollowPlaybackAndTheTimeBlinksWhilePaused() {
        play(2);
        assertEquals("Canto 3 (tom agudo)", text(R.id.track_title));
        // The third track totals 0:05.
        assertEquals("0:05", text(R.id.time_total));
        idle(3000);
        assertEquals("0:02", text(R.id.time_current));

        s.click(R.id.pause);
        View time = s.host.current().findViewById(R.id.time_current);
        idle(500);
        // After the pause, the time view's visibility sampled half a second apart differs, so it
        // keeps blinking.
        int first = time.getVisibility();
        idle(500);
        assertTrue(first != time.getVisibility());
    }

    @Test
    public void theTimeStopsBlinkingWhenThePausedScreenIsLeft() {
        // The screen is left while paused, with the time blinking.
        play(2);
        s.click(R.id.pause);
        assertFalse(s.timeBlinksAfterLeaving());
    }

    @Test
    public void shareSendsTheNowPlayingTextOrTheListCursor() {
        // With nothing playing, next and then share names row 0's title. Once row 1 plays, share
        // names that track instead.
        s.click(R.id.next);
        s.menu(R.id.share);
        assertEquals(s.app.getString(R.string.listening_to, "Canto 1 (tom grave)"), shared());
        play(1);
        s.menu(R.id.share);
        assertEquals(s.app.getString(R.string.listening_to, "Canto 2 (tom médio)"), shared());
    }

    @Test
    public void refreshExpandsTheListAgain() {
        s.menu(R.id.refresh);
        s.settle();
        List<String> sent = s.broadcasts(P + "Audio" + screen() + ".PlaylistManager.broadcast.");
        // After skipping the first visit's three broadcasts, refresh adds only an expansion and a
        // save.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), sent.subList(3, sent.size()));
        assertEquals("Canto 3 (tom agudo)", title(2));
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        // Even with row 1 playing, this menu item reports that there is no current track.
        play(1);
        s.menu(R.id.goto_current_track);
        assertEquals(s.app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsProgressThenTheTrackInfo() {
        s.contextItem(1, R.string.audio_context_menu_track_info);
        // The progress dialog carries the getting-track-info message before settling.
        assertEquals(s.app.getString(R.string.getting_track_info),
                shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        s.settle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Canto 2 (tom médio)", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Som provisório: tom de 660 Hz, meio segundo.",
                ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void rotationKeepsTheInfoDialogAndTheList() {
        play(2);
        // Info is asked for row 0 while row 2 plays, so the dialog and the player can be told
        // apart after recreation.
        s.contextItem(0, R.string.audio_context_menu_track_info);
        s.settle();
        Activity before = s.host.current();
        before.recreate();
        s.settle();
        Activity after = s.host.current();
        assertTrue(after != before);
        // Android shows the saved managed dialog again; Robolectric's showDialog shadow does not.
        after.showDialog(2);
        // The title is looked up inside the dialog's scroll view. The info row, the playing title
        // and the activated row must all survive the recreation.
        assertEquals("Canto 1 (tom grave)", text(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview), R.id.title_text));
        assertEquals("Canto 3 (tom agudo)", text(after.getWindow().getDecorView(), R.id.track_title));
        assertTrue(s.row(2).isActivated());
    }

    @Test
    public void trackInfoPendingAcrossARotationIsShownBeforeTheListIsBack() {
        // The screen is rotated while the info is still loading, and row 1's info must still be
        // shown.
        s.rotateWhileTrackInfoIsPending(1);
        assertEquals("Canto 2 (tom médio)", text(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview), R.id.title_text));
    }

    @Test
    public void notificationSoundGoesThroughBothPermissionStepsToSetRingtoneService() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Write-settings is denied at first, so the settings screen step is needed.
        writeSettings(AppOpsManager.MODE_ERRORED);
        s.contextItem(0, R.string.audio_context_menu_notification_sound);
        s.settle();
        s.host.tap(s.app.getString(android.R.string.ok));
        Activity screen = s.host.current();
        // Taking the intent off the queue lets the same intent be handed back with the result.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // Write-settings is allowed before the result arrives, and the storage request checked
        // next follows from that result.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        // Grants exactly what the screen asked for, then answers with the screen's own request
        // code.
        shadowOf(s.app).grantPermissions(storage.requestedPermissions);
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
        s.settle();
        // After settling, SetRingtoneService reports success by broadcast.
        assertEquals(Arrays.asList("RINGTONE_SET"), s.broadcasts(P + "SetRingtoneService."));
    }

    private void writeSettings(int mode) {
        // Sets the write-settings app op for this app's uid and package.
        shadowOf((AppOpsManager) s.app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), s.app.getPackageName(), mode);
    }

    @Test
    public void contextShareSendsTheTrack() {
        // The context share for row 2 sends that track's listening-to text.
        s.contextItem(2, R.string.audio_context_menu_share);
        assertEquals(s.app.getString(R.string.listening_to, "Canto 3 (tom agudo)"), shared());
    }
}
