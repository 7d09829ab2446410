/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one intent at a time in
 * arrival order, and reports each outcome by broadcast. Progress is written as a status name into
 * private SharedPreferences, so other components can query it through the static readers without
 * binding to the service. The loaded or expanded playlist lives in a static field shared by every
 * caller, and SAVE writes whatever that field holds, so a LOAD, an EXPAND or setCurrentPlaylist
 * must come first. CANCEL is caught in onStartCommand on the main thread, which flags the
 * in-flight loader or expander through volatile fields that the worker checks after its step.
 */
package com.VelvoRo.CantosdeColeiroMateiro;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio191874_PlaylistManager extends IntentService {
    /**
     * Shared by all instances and callers; replaced only after a successful load or expansion, or
     * by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Last status passed to updateStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast
     * read it, so the status must be updated before those are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the worker thread but marked cancelled from the main thread in onStartCommand and
     * onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent; checked after a load finishes and before an expansion starts.
     */
    private volatile boolean cancelled;

    public Audio191874_PlaylistManager() {
        super("Audio191874_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted copy and gives UNKNOWN when nothing has been stored yet; the stored
     * string always comes from status.name() in updateStatus, so valueOf gets a valid constant
     * name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.VelvoRo.CantosdeColeiroMateiro.Audio191874.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Uses commit, which writes synchronously, so a receiver of the broadcast sent after this call
     * already sees the new value through readStatus.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences("com.VelvoRo.CantosdeColeiroMateiro.Audio191874.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * These queries go through SharedPreferences rather than the status field, so they work from
     * any component even when no service instance exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns null when the file is missing, the read fails or is cancelled, or the data is too
     * old. For a cancelled read, status stays as it was; a failed one gives ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before reading, so age is measured from the start of the load;
                // a saved timestamp later than now gives a negative age and counts as stale.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // A non-positive max age accepts a saved playlist of any age
                    long age = now - loader.timestamp;
                    // Example with the default maximum of one day, 86,400,000 ms: a timestamp
                    // 90,000,000 ms before now is too old, so the result is STALE and null is
                    // returned.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.toPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                    } else {
                        updateStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty name, or no playlist, reports ERROR_SAVING without touching storage.
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        updateStatus(PlaylistStatus.SAVING);
        // The saving loader replaces the field; onDestroy leaves it running while the status is
        // SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            // On success the method returns here, so the error lines below run only after an
            // IOException.
            updateStatus(PlaylistStatus.SAVED);
            Intent resultIntent = new Intent();
            resultIntent.setAction("com.VelvoRo.CantosdeColeiroMateiro.Audio191874.PlaylistManager.broadcast.PLAYLIST_SAVED");
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            resultIntent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(resultIntent);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The STATUS extra comes from the status field, so callers set the error status first;
     * filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.VelvoRo.CantosdeColeiroMateiro.Audio191874.PlaylistManager.broadcast.ERROR");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) resultIntent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) resultIntent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(resultIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is never cancelled on destroy, while a pending or running load or
        // expansion is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist expanded;
        if (intent == null) return;
        String action = intent.getAction();
        // This first pass publishes the in-progress status before any work starts; an unknown
        // action returns without touching the status.
        if ("com.VelvoRo.CantosdeColeiroMateiro.Audio191874.PlaylistManager.action.LOAD".equals(action)) {
            updateStatus(PlaylistStatus.LOADING);
        } else if ("com.VelvoRo.CantosdeColeiroMateiro.Audio191874.PlaylistManager.action.EXPAND".equals(action)) {
            updateStatus(PlaylistStatus.EXPANDING);
        } else if ("com.VelvoRo.CantosdeColeiroMateiro.Audio191874.PlaylistManager.action.SAVE".equals(action)) {
            updateStatus(PlaylistStatus.SAVING);
        } else if ("com.VelvoRo.CantosdeColeiroMateiro.Audio191874.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation is handled in onStartCommand
        } else {
            return;
        }

        if ("com.VelvoRo.CantosdeColeiroMateiro.Audio191874.PlaylistManager.action.LOAD".equals(action)) {
            String filename = intent.getStringExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.FILENAME");
            // When the extra is absent, data up to one day old is accepted.
            long maxAgeMillis = intent.getLongExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                Playlist loaded = loadPlaylist(filename, maxAgeMillis);
                // Cancellation wins even if a playlist was read: it is discarded and
                // currentPlaylist stays as it was.
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (loaded != null) {
                    if (loaded != null) {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction("com.VelvoRo.CantosdeColeiroMateiro.Audio191874.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = loaded;
                        resultIntent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(resultIntent);
                    }
                } else {
                    // The STATUS extra carries what loadPlaylist set, such as NOT_FOUND, STALE or
                    // ERROR_LOADING.
                    Intent resultIntent = new Intent();
                    resultIntent.setAction("com.VelvoRo.CantosdeColeiroMateiro.Audio191874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.STATUS", status.name());
                    resultIntent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(resultIntent);
                }
            }
        } else if ("com.VelvoRo.CantosdeColeiroMateiro.Audio191874.PlaylistManager.action.EXPAND".equals(action)) {
            // Expansion starts from the current playlist and copies its id, title, description,
            // info, author and image into the expander.
            Playlist playlist = currentPlaylist;
            if (playlist != null) {
                String playlistId = playlist.id;
                // Each id must name a string-array resource; the default 0 names none.
                int filesResId = intent.getIntExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.FILENAME");
                // The flag must be true and the filename not empty; a missing filename passes this
                // test, but savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                // A CANCEL that arrived earlier stops the expansion before any resources are read.
                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    expanded = null;
                    return;
                } else {
                    expanded = null;
                    Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // A local copy is used so the build works on one expander, even though
                            // the field is volatile and written elsewhere.
                            Playlist.PlaylistExpander currentExpander = expander;
                            currentExpander.description = playlist.description;
                            currentExpander.info = playlist.info;
                            currentExpander.author = playlist.author;
                            currentExpander.image = playlist.image;
                            expanded = currentExpander
                                    .expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // The expander's own cancellation is checked before its result, so a playlist
                // built during a cancel is dropped.
                if (expander != null && expander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expanded != null) {
                    updateStatus(PlaylistStatus.EXPANDED);
                    if (expanded != null) {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction("com.VelvoRo.CantosdeColeiroMateiro.Audio191874.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced before the broadcast, so receivers
                        // calling getCurrentPlaylist get the expanded one.
                        currentPlaylist = expanded;
                        resultIntent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        sendBroadcast(resultIntent);
                    }
                    // The save runs after the EXPANDED broadcast, so receivers get
                    // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR, and the status
                    // ends as SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // With no current playlist there is nothing to expand; the error carries neither
                // filename nor id.
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if ("com.VelvoRo.CantosdeColeiroMateiro.Audio191874.PlaylistManager.action.SAVE".equals(action)) {
            String filename = intent.getStringExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.FILENAME");
            // Saves the shared playlist; if none has been loaded or set, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // the worker is still busy with an earlier intent instead of waiting behind it.
        if (intent != null && "com.VelvoRo.CantosdeColeiroMateiro.Audio191874.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent still goes to the superclass and onto the queue, where onHandleIntent
        // treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }
}
