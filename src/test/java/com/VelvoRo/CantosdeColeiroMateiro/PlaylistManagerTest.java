/*
 * Exercises two playlist managers, Audio191874_PlaylistManager and Audio191869_PlaylistManager, by
 * calling onHandleIntent directly on a created service, so each intent is handled synchronously on
 * the test thread. Each manager class holds its current list through the static setCurrentPlaylist
 * and getCurrentPlaylist, which is how a test feeds a list in and reads the result back. Results
 * are checked through the recorded broadcasts, the file under getFileStreamPath and readStatus.
 * The first test covers EXPAND with saving afterwards; the second covers SAVE, LOAD, and LOAD's
 * refusal of a stale or missing file.
 */
package com.VelvoRo.CantosdeColeiroMateiro;

import android.app.Application;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The managers handle the intents the screens send them (EXPAND, SAVE, LOAD) and answer by
 * broadcast; onHandleIntent is what IntentService runs on its worker for each intent.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix of every extra key, for example X + "FILENAME" or X + "STATUS".
     */
    private static final String X = "com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.";
    /**
     * Id the lists carry; expanding keeps the shell's id, and save and load keep it too.
     */
    private static final String KEY = "Audio191874/playlist_665620_495624_191874";

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void expandBuildsTheListFromTheArraysBroadcastsAndSaves() throws Exception {
        // Prefix of this manager's actions and broadcasts, for example m + ".action.EXPAND" and m
        // + ".broadcast.PLAYLIST_SAVED".
        String m = "com.VelvoRo.CantosdeColeiroMateiro.Audio191874.PlaylistManager";
        // As Audio191874.expandPlaylist: the shell list goes in first, then EXPAND.
        Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(app);
        // The key set on the expander becomes the built list's id, which the expanded list must
        // still have.
        shell.playlistKey = KEY;
        Audio191874_PlaylistManager.setCurrentPlaylist(shell.build());
        Intent expand = new Intent(m + ".action.EXPAND", null, app, Audio191874_PlaylistManager.class)
                .putExtra(X + "FILES_RES_ID", R.array.Audio191874_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio191874_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio191874_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio191874_track_types)
                .putExtra(X + "FILENAME", "Audio191874_playlist.json")
                .putExtra(X + "SAVE_AFTER_EXPANDING", true);
        // create() runs the service's setup first; calling onHandleIntent directly skips the
        // worker queue, so the work is done when the call returns.
        Robolectric.buildService(Audio191874_PlaylistManager.class, expand).create().get().onHandleIntent(expand);

        Playlist expanded = Audio191874_PlaylistManager.getCurrentPlaylist();
        assertEquals(KEY, expanded.id);
        assertEquals(3, expanded.size());
        // getTrackUri returns the file name as given in the array, relative to the list's folder.
        assertEquals("tone_mid.wav", expanded.getTrackUri(1));
        assertEquals(app.getResources().getStringArray(R.array.Audio191874_track_titles)[1], expanded.getItem(1).title);
        assertTrue(expanded.getItem(1).isAsset());
        // The track is an uncompressed asset in the playlist's folder, as the screens open it.
        assertTrue(app.getAssets().openFd(expanded.folder + "/" + expanded.getTrackUri(1)).getLength() > 0);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Order matters: EXPANDED is the first recorded broadcast and SAVED the second, so any
        // earlier broadcast in this test would shift both indexes.
        assertEquals(m + ".broadcast.PLAYLIST_EXPANDED", sent.get(0).getAction());
        assertEquals(KEY, sent.get(0).getStringExtra(X + "PLAYLIST_ID"));
        assertEquals(m + ".broadcast.PLAYLIST_SAVED", sent.get(1).getAction());
        assertTrue(app.getFileStreamPath("Audio191874_playlist.json").exists());
        assertEquals(PlaylistStatus.SAVED, Audio191874_PlaylistManager.readStatus(app));
    }

    @Test
    public void saveWritesTheFileAndLoadTakesItOnlyWhileFresh() throws Exception {
        String m = "com.VelvoRo.CantosdeColeiroMateiro.Audio191869.PlaylistManager";
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app).withTracks(app,
                R.array.Audio191869_track_files, R.array.Audio191869_track_titles,
                R.array.Audio191869_track_descriptions, R.array.Audio191869_track_types);
        builder.playlistKey = KEY;
        Playlist saved = builder.build();
        // Index 2 is saved and must come back after the load.
        saved.setCurrentIndex(2);
        Audio191869_PlaylistManager.setCurrentPlaylist(saved);
        handle(new Intent(m + ".action.SAVE").putExtra(X + "FILENAME", "Audio191869_playlist.json"));
        assertEquals(m + ".broadcast.PLAYLIST_SAVED", lastBroadcast().getAction());
        File file = app.getFileStreamPath("Audio191869_playlist.json");
        assertTrue(file.exists());

        // Clearing the current list means the LOAD result can come only from the file.
        Audio191869_PlaylistManager.setCurrentPlaylist(null);
        handle(new Intent(m + ".action.LOAD").putExtra(X + "FILENAME", "Audio191869_playlist.json"));
        assertEquals(m + ".broadcast.PLAYLIST_LOADED", lastBroadcast().getAction());
        Playlist loaded = Audio191869_PlaylistManager.getCurrentPlaylist();
        // matches requires the same id and the same tracks, so this shows the round trip kept
        // both.
        assertTrue(loaded.matches(saved));
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals("audio", loaded.folder);

        // Saved two days ago: older than the one-day default.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // Only the timestamp is rewritten, 2 × 86,400,000 = 172,800,000 ms earlier, so the file
        // still parses and staleness alone decides the result.
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        FileOutputStream out = new FileOutputStream(file);
        out.write(json.toString().getBytes("UTF-8"));
        out.close();
        handle(new Intent(m + ".action.LOAD").putExtra(X + "FILENAME", "Audio191869_playlist.json"));
        assertEquals(m + ".broadcast.PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
        // One NOT_LOADED action covers both failures; the STATUS extra tells STALE here from
        // NOT_FOUND below.
        assertEquals("STALE", lastBroadcast().getStringExtra(X + "STATUS"));

        handle(new Intent(m + ".action.LOAD").putExtra(X + "FILENAME", "missing.json"));
        assertEquals(m + ".broadcast.PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
        assertEquals("NOT_FOUND", lastBroadcast().getStringExtra(X + "STATUS"));
    }

    /**
     * Gives the intent an explicit component, then handles it synchronously as in the first test.
     */
    private void handle(Intent intent) {
        intent.setClass(app, Audio191869_PlaylistManager.class);
        Robolectric.buildService(Audio191869_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // With no broadcast recorded, size - 1 is -1 and get throws.
        return sent.get(sent.size() - 1);
    }
}
