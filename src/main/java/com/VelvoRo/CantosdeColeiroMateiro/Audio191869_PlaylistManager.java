/*
 * Background service that loads, expands and saves one shared playlist in response to LOAD,
 * EXPAND, SAVE and CANCEL action intents. IntentService runs onHandleIntent on a single worker
 * thread, one intent at a time. CANCEL is caught in onStartCommand on the main thread, so it can
 * interrupt a running task through the volatile loader and expander fields. Every step records a
 * PlaylistStatus in private SharedPreferences, which the static getters read from any context, and
 * results are announced by broadcasts carrying filename, playlist id or status extras. The loaded
 * or expanded playlist is kept in a static field for other components to fetch.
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

public class Audio191869_PlaylistManager extends IntentService
{
    /**
     * Static, so it is shared across service instances and callers; it is set after a successful
     * load or expand and read through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * In-memory copy of the last status written by setStatus; the static getters read the
     * persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These fields are written on the worker thread and read on the main thread in onStartCommand
     * and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistLoader = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    /**
     * Set only by a CANCEL intent and checked by the LOAD and EXPAND paths.
     */
    private volatile boolean cancelRequested = false;

    /**
     * Reads the playlist file and returns it only when it loaded and is not older than the given
     * age. Otherwise it returns null and leaves the reason in the status: STALE, NOT_FOUND or
     * ERROR_LOADING. A cancelled load that has not failed returns null without changing the
     * status.
     */
    private Playlist loadPlaylist(String filename, long lMaxAgeMilliSeconds)
    {
        boolean bDoLoad = true;
        Playlist tempPlaylist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null)
        {
            try
            {
                // The time is taken before loading, so the age is measured from the start of the
                // read.
                long lCurrentTimeMilliseconds = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed())
                {
                    long lFileAgeMilliSeconds = lCurrentTimeMilliseconds - playlistLoader.timestamp;
                    // A max age of zero or less turns the check off. A timestamp in the future,
                    // giving a negative age, also counts as stale. With the default one-day limit
                    // of 86,400,000 ms, a file saved two days ago is 172,800,000 ms old and is
                    // rejected.
                    if (lMaxAgeMilliSeconds > 0L && (lFileAgeMilliSeconds < 0L || lFileAgeMilliSeconds > lMaxAgeMilliSeconds))
                    {
                        bDoLoad = false;
                        setStatus(PlaylistStatus.STALE);
                    }

                    if (bDoLoad)
                    {
                        tempPlaylist = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (playlistLoader.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fex)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return tempPlaylist;
    }

    /**
     * Writes the playlist to the named file and broadcasts PLAYLIST_SAVED with the filename. If
     * the input is null or empty, or the write fails, it sets ERROR_SAVING and broadcasts an error
     * instead.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);

            // A fresh loader wraps the playlist; keeping it in the shared field lets onDestroy see
            // it, and onDestroy skips cancelling it while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null)
            {
                try
                {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.VelvoRo.CantosdeColeiroMateiro.Audio191869.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                }
                catch (IOException ioe)
                {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Sends the ERROR broadcast with the current status as its STATUS extra, so callers must set
     * the failure status before calling. The filename and playlist id are added only when they are
     * non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.VelvoRo.CantosdeColeiroMateiro.Audio191869.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcastIntent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            broadcastIntent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Updates the field and persists the name with commit, which writes synchronously, so a
     * getStatus call from another component right afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences("com.VelvoRo.CantosdeColeiroMateiro.Audio191869.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null)
            {
                preferencesEditor.putString("STATUS", status.name());
                preferencesEditor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist newPlaylist)
    {
        currentPlaylist = newPlaylist;
    }

    /**
     * LOADING and EXPANDING both count as loading.
     */
    static boolean isLoading(ContextWrapper appContext)
    {
        PlaylistStatus tempStatus = getStatus(appContext);
        return (tempStatus == PlaylistStatus.LOADING || tempStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper appContext)
    {
        return getStatus(appContext) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper appContext)
    {
        PlaylistStatus tempStatus = getStatus(appContext);
        return (tempStatus == PlaylistStatus.SAVING || tempStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads the persisted status and returns UNKNOWN when nothing is stored. The stored string
     * must be a PlaylistStatus constant name, because valueOf throws otherwise.
     */
    static PlaylistStatus getStatus(ContextWrapper appContext)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = appContext.getSharedPreferences("com.VelvoRo.CantosdeColeiroMateiro.Audio191869.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            if (preferences.contains("STATUS"))
            {
                status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    public Audio191869_PlaylistManager()
    {
        // The name labels the IntentService worker thread.
        super("Audio191869_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * Runs on the main thread when the intent arrives, before it is queued, so a CANCEL reaches
     * the task currently running in onHandleIntent instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.VelvoRo.CantosdeColeiroMateiro.Audio191869.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelRequested = true;
                // The loader is stopped by setting its state field directly, while the expander
                // has its own cancel method.
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }

        // Every intent, CANCEL included, is still passed on to be queued for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // A pending or running loader is cancelled unless a save is under way, so an in-progress
        // save is not marked cancelled; a pending or running expander is always cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
            playlistLoader.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.VelvoRo.CantosdeColeiroMateiro.Audio191869.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.FILENAME");
                // The max age defaults to one day when the extra is missing.
                long lMaxAgeMilliseconds = intent.getLongExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename))
                {
                    Playlist newPlaylist = loadPlaylist(filename, lMaxAgeMilliseconds);
                    // Cancellation wins over any result: the CANCEL flag or a cancelled loader or
                    // expander reports CANCELLED_LOADING and drops the playlist.
                    if (cancelRequested || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        if (newPlaylist != null)
                        {
                            if (newPlaylist != null)
                            {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.VelvoRo.CantosdeColeiroMateiro.Audio191869.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is stored in the static field before the broadcast
                                // is sent, so receivers can fetch it with getCurrentPlaylist.
                                currentPlaylist = newPlaylist;
                                broadcastIntent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcastIntent);
                            }
                        }
                        else
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.VelvoRo.CantosdeColeiroMateiro.Audio191869.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // STATUS here carries the reason set by loadPlaylist, such as STALE or
                            // NOT_FOUND.
                            broadcastIntent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                }
                else
                {
                    // A missing or empty filename fails at once.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.VelvoRo.CantosdeColeiroMateiro.Audio191869.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // This local shadows the static field, so the result is later stored through the
                // class name.
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    Playlist playlist = null;
                    String currentPlaylistId = currentPlaylist.id;
                    // The resource ids default to 0, and all four must name string arrays for
                    // getStringArray to succeed.
                    int filesResId = intent.getIntExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.FILENAME");
                    boolean bSaveRequired = false;
                    // A null filename passes this test; savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                        bSaveRequired = true;

                    // An early CANCEL ends the task before any resource is read.
                    if (cancelRequested)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (playlistExpander != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                Playlist.PlaylistExpander expander = playlistExpander;
                                // The metadata comes from the current playlist; only the tracks
                                // come from the resource arrays.
                                expander.description = currentPlaylist.description;
                                expander.image = currentPlaylist.image;
                                expander.author = currentPlaylist.author;
                                expander.info = currentPlaylist.info;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during expand or build discards the result.
                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            // EXPANDED is set before the broadcast; if a save follows, the status
                            // then moves on to SAVING and then to SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            if (playlist != null)
                            {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.VelvoRo.CantosdeColeiroMateiro.Audio191869.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                Audio191869_PlaylistManager.currentPlaylist = playlist;
                                broadcastIntent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                sendBroadcast(broadcastIntent);
                            }

                            if (bSaveRequired)
                            {
                                savePlaylist(playlist, filename);
                            }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, currentPlaylistId);
                        }
                    }
                }
                else
                {
                    // EXPAND needs a playlist to be loaded first; without one, the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.VelvoRo.CantosdeColeiroMateiro.Audio191869.PlaylistManager.action.SAVE".equals(action))
            {
                // Saves whatever playlist is currently held; a null playlist or filename ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist currentPlaylist = Audio191869_PlaylistManager.getCurrentPlaylist();
                String filename = intent.getStringExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            }
            else if ("com.VelvoRo.CantosdeColeiroMateiro.Audio191869.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }
}
