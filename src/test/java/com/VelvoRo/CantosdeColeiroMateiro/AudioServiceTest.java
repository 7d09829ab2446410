/*
 * Drives AudioService under Robolectric through the same start intents a screen sends, with
 * ShadowMediaPlayer in place of real decoding. setUp registers each bundled tone as a one-second
 * clip, binds the service and gives it a three-track list with autoplay off. Each test sends
 * actions through send(), which runs startCommand and then drains the main looper, and reads
 * results from the service's getters and from the application's recorded broadcasts. Simulated
 * time is advanced with idleFor, so track ends and repeat modes take effect without real waiting.
 * The last two tests start SetRingtoneService alone and check the default sound in RingtoneManager
 * and MediaStore.
 */
package com.VelvoRo.CantosdeColeiroMateiro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix joined to every action, extra and broadcast name below, for example P +
     * "broadcast.ERROR" or P + "extra.TRACK_INDEX".
     */
    private static final String P = "com.VelvoRo.CantosdeColeiroMateiro.";
    /**
     * Asset names under audio/, in the order list() pairs with the titles One, Two and Three, so
     * index 1 is tone_mid.wav, the file the ringtone test measures.
     */
    private static final String[] FILES = { "tone_low.wav", "tone_mid.wav", "tone_high.wav" };

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws IOException {
        // The host's file descriptors differ per open, so a source is known by its offset in the APK.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String file : FILES) {
            AssetFileDescriptor asset = app.getAssets().openFd("audio/" + file);
            // MediaInfo(1000, 0) gives each clip a 1000 ms duration and no preparation delay,
            // which is why getDuration is 1000 and idling 1000 ms reaches the end of a track; the
            // key is built the same offset-only way as when the service opens the asset, so its
            // opens find these entries.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(asset.getFileDescriptor(),
                    asset.getStartOffset(), asset.getLength()), new ShadowMediaPlayer.MediaInfo(1000, 0));
            // Closing is harmless because only the offset-based key is kept by the shadow.
            asset.close();
        }
        // Bound and handed the list as a screen does in onServiceConnected.
        controller = Robolectric.buildService(AudioService.class).create();
        // onBind yields a ServiceBinder whose serviceReference leads back to the service instance,
        // so the test works on the very object the controller created.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(
                new Intent(P + "audio.action.START", null, app, AudioService.class))).serviceReference.get();
        playlist = list(FILES, "asset", "asset", "asset");
        service.setPlaylist(playlist);
        // With start index 0 and autoplay off nothing plays until a test sends a play action, so
        // the first test sees position -1.
        service.startIndex = 0;
        service.setAutoPlay(false);
    }

    @After
    public void tearDown() {
        // Clears the transform set in setUp so it does not carry into other tests.
        DataSource.reset();
    }

    /**
     * Titles are fixed at three, so callers must pass exactly three files and three types; an
     * expander given arrays of unequal length returns null from build().
     */
    private Playlist list(String[] files, String... types) {
        return new Playlist.PlaylistExpander("Test/playlist", "Test")
                .expand(files, new String[] { "One", "Two", "Three" }, new String[] { "", "", "" }, types).build();
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, service.getClass());
        // A negative index sends the bare action, as pause, next and previous do; a track index is
        // always paired with player type 0.
        if (index >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", index);
            intent.putExtra(P + "extra.PLAYER_TYPE", 0);
        }
        // startCommand runs with flags 0 and start id 1, then the main looper is drained so posted
        // work and broadcasts finish before any assertion.
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the latest broadcast with the action, or null if none; every match, not only the
     * last, must carry CATEGORY_DEFAULT or the test fails.
     */
    private Intent lastBroadcast(String name) {
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((P + "broadcast." + name).equals(intent.getAction())) {
                assertTrue(intent.hasCategory(Intent.CATEGORY_DEFAULT));
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void playsTheTappedTrackAndResumesAfterPause() {
        assertEquals(-1, service.getPosition());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());

        send(service.getPlayAction(), 1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        Intent state = lastBroadcast("STATE_CHANGED");
        assertEquals("Playing", state.getStringExtra(P + "extra.STATE"));
        assertEquals("Two", ((AudioItem) state.getParcelableExtra(P + "extra.CURRENT_ITEM")).title);
        assertEquals("Two", service.getNowPlayingText());
        assertEquals(1000, service.getDuration());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        // Playing the paused track again resumes instead of restarting: 400 ms had played, so the
        // position stays 400 rather than 0.
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertEquals(400, service.getPosition());
    }

    @Test
    public void movesOnByHandAndAtTrackEndByRepeatMode() {
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), -1);
        assertEquals("Two", service.getCurrentItem().title);
        send(service.getPrevAction(), -1);
        assertEquals("One", service.getCurrentItem().title);

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Idling 1000 ms runs the clip to its end; under ONE_TRACK the same track starts again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("One", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        // Under ALL_TRACKS the end of the last track, index 2, wraps to index 0, title One.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("One", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 2);
        // Under OFF the end of the last track stops playback, resets the position to -1 and
        // broadcasts the no_track text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(service.isStopped());
        assertEquals(-1, service.getPosition());
        assertEquals(app.getString(R.string.no_track),
                lastBroadcast("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
    }

    @Test
    public void seekMovesThePositionAndBroadcastsIt() {
        send(service.getPlayAction(), 0);
        service.seekTo(600);
        // Idling lets the seek and its POSITION_CHANGED broadcast complete.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(600, service.getPosition());
        assertEquals(600, lastBroadcast("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1));
    }

    @Test
    public void unplayableSourcesBroadcastError() {
        String url = "http://audio.invalid/gone.mp3";
        // The remote source throws on setDataSource, and missing.wav is not among the assets, so
        // both plays end stopped with an ERROR naming the track's title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("unreachable"));
        service.setPlaylist(list(new String[] { url, "missing.wav", "" }, "remote", "asset", "asset"));

        send(service.getPlayAction(), 0);
        assertTrue(service.isStopped());
        assertEquals(app.getString(R.string.unable_to_play_track, "One"),
                lastBroadcast("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));

        send(service.getPlayAction(), 1);
        assertTrue(service.isStopped());
        assertEquals(app.getString(R.string.unable_to_play_track, "Two"),
                lastBroadcast("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    /**
     * Starts SetRingtoneService with the item, the playlist folder and the sound type, idles every
     * looper so work on any thread's looper finishes, and returns the action of the very last
     * broadcast, RINGTONE_SET or ERROR.
     */
    private String setSound(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra(P + "SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra(P + "SetRingtoneService.RINGTONE_TYPE", type);
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1).getAction();
    }

    @Test
    public void soundIsCopiedToThePublicFolderAndMadeTheDefault() throws IOException {
        assertEquals(P + "SetRingtoneService.RINGTONE_SET", setSound(playlist.getItem(1), RingtoneManager.TYPE_ALARM));

        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        // The default sound's MediaStore row gives the file path in DATA and the alarm flag, which
        // must be 1.
        Cursor row = app.getContentResolver().query(sound, new String[] { MediaStore.MediaColumns.DATA,
                MediaStore.Audio.AudioColumns.IS_ALARM }, null, null, null);
        row.moveToFirst();
        File copy = new File(row.getString(0));
        assertEquals(1, row.getInt(1));
        row.close();
        // The copy sits in a folder named after DIRECTORY_ALARMS and has exactly the length of
        // tone_mid.wav, the asset at index 1.
        assertEquals(Environment.DIRECTORY_ALARMS, copy.getParentFile().getName());
        assertEquals(app.getAssets().openFd("audio/tone_mid.wav").getLength(), copy.length());
    }

    @Test
    public void missingAssetLeavesTheDefaultAlone() {
        AudioItem missing = new AudioItem("missing.wav", "Gone", "", "", "", "", AudioItem.Source.ASSET);
        assertEquals(P + "SetRingtoneService.ERROR", setSound(missing, RingtoneManager.TYPE_RINGTONE));
        // A failed copy leaves the ringtone default unset, so it reads back as null.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
