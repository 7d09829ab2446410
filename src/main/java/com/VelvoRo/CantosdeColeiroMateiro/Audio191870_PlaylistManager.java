/*
 * Loads, expands and saves a Playlist on an IntentService worker thread, one queued intent at a
 * time, and reports each outcome through broadcasts. Each step records a PlaylistStatus in a
 * volatile field and in private SharedPreferences, so other components can poll it through the
 * static getStatus helpers without binding to the service. A finished playlist is kept in a static
 * field shared across the process. EXPAND and SAVE read that field, so a successful LOAD or a
 * setCurrentPlaylist call must come first. A CANCEL intent is intercepted in onStartCommand on the
 * main thread, so it can mark the running loader or expander as cancelled while the worker is
 * still busy.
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

public class Audio191870_PlaylistManager
  extends IntentService
{
  /**
   * The loader or saver now in use. It is volatile because onStartCommand and onDestroy mark it
   * cancelled from the main thread while onHandleIntent uses it on the worker thread.
   */
  private volatile Playlist.PlaylistLoader fileTask;
  private volatile Playlist.PlaylistExpander expandTask;
  /**
   * Mirrors the last value written to preferences; broadcastError and the PLAYLIST_NOT_LOADED
   * broadcast read it for their STATUS extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set by a CANCEL on the main thread; the worker checks it after loading and before expanding.
   */
  private volatile boolean cancelled = false;
  /**
   * Shared by every caller in the process; LOAD and EXPAND replace it on the worker thread only
   * after they succeed.
   */
  private static Playlist currentPlaylist = null;
  
  public Audio191870_PlaylistManager()
  {
    // IntentService uses this string as the name of its worker thread.
    super("Audio191870_PlaylistManager");
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    // Without a stored STATUS key, callers see UNKNOWN, for example before the service has ever
    // run.
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.VelvoRo.CantosdeColeiroMateiro.Audio191870.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      // The stored string always comes from setStatus via name(), so valueOf maps it back to the
      // same constant.
      result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus ps = getStatus(context);
    return (ps == PlaylistStatus.LOADING) || (ps == PlaylistStatus.EXPANDING);
  }
  
  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus ps = getStatus(context);
    return (ps == PlaylistStatus.SAVING) || (ps == PlaylistStatus.EXPANDING);
  }
  
  /**
   * Returns a playlist only when the status becomes FRESH. If the loader is cancelled, the
   * caller's status is left unchanged; if it fails without an exception, it is ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAge)
  {
    Playlist playlist = null;
    // Stored in the field, not a local, so a CANCEL arriving on the main thread can flag this
    // loader mid-load.
    this.fileTask = new Playlist.PlaylistLoader();
    if (this.fileTask != null) {
      try
      {
        // The clock is read before loading, so a slow read does not add to the measured age of the
        // data.
        long now = System.currentTimeMillis();
        this.fileTask.load(this, filename);
        // A cancelled load sets no status here; onHandleIntent sees the cancelled loader and
        // reports CANCELLED_LOADING.
        if ((!this.fileTask.isCancelled()) && (!this.fileTask.isFailed()))
        {
          long dataAge = now - this.fileTask.timestamp;
          // A maxAge of zero or less turns off the age check. With the default of one day, data
          // stamped 30 minutes before now is FRESH. Data stamped two days ago, or with a timestamp
          // later than now (negative age), is STALE and no playlist is returned.
          if ((maxAge <= 0L) || ((dataAge >= 0L) && (dataAge <= maxAge)))
          {
            playlist = this.fileTask.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
          else
          {
            setStatus(PlaylistStatus.STALE);
          }
        }
        else if (this.fileTask.isFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException fnex)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ex)
      {
        ex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  private void savePlaylist(Playlist pl, String filename)
  {
    // An empty or missing filename or playlist is rejected before any write, with ERROR_SAVING set
    // first so the error broadcast carries it.
    if ((pl == null) || (filename == null) || ("".equals(filename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else
    {
      setStatus(PlaylistStatus.SAVING);
      // The loader is built around the playlist and does the actual write.
      this.fileTask = new Playlist.PlaylistLoader(pl);
      if (this.fileTask == null) {
        return;
      }
      try
      {
        this.fileTask.save(this, filename);
        // SAVED is set only when save returns normally; FileNotFoundException is an IOException,
        // so it lands in the catch below.
        setStatus(PlaylistStatus.SAVED);
        Intent response = new Intent();
        response.setAction("com.VelvoRo.CantosdeColeiroMateiro.Audio191870.PlaylistManager.broadcast.PLAYLIST_SAVED");
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(response);
      }
      catch (IOException ex)
      {
        ex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }
  
  private void broadcastError(String filename, String id)
  {
    // The STATUS extra is read from the field, so every caller sets the failing status before
    // calling this.
    Intent response = new Intent();
    response.setAction("com.VelvoRo.CantosdeColeiroMateiro.Audio191870.PlaylistManager.broadcast.ERROR");
    response.addCategory(Intent.CATEGORY_DEFAULT);
    response.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      response.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.FILENAME", filename);
    }
    if (id != null) {
      response.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.PLAYLIST_ID", id);
    }
    sendBroadcast(response);
  }
  
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences prefs = getSharedPreferences("com.VelvoRo.CantosdeColeiroMateiro.Audio191870.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        // commit writes synchronously, so a receiver that calls getStatus after the following
        // broadcast already sees the new value.
        editor.commit();
      }
    }
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
  }
  
  @Override
  public void onDestroy()
  {
    // A running save is left alone so a write in progress is not cut off; a pending or running
    // load is marked cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.fileTask != null) && ((this.fileTask.isPending()) || (this.fileTask.isRunning()))) {
      this.fileTask.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
    }
    if ((this.expandTask != null) && ((this.expandTask.isPending()) || (this.expandTask.isRunning()))) {
      this.expandTask.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.VelvoRo.CantosdeColeiroMateiro.Audio191870.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is persisted first, so isLoadingOrExpanding is true during the whole load.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.FILENAME");
        // The default limit is one day when the sender gives no MAX_AGE_MILLISECS.
        long maxAge = intent.getLongExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        Playlist newPlaylist = null;
        if ((filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else
        {
          newPlaylist = loadPlaylist(filename, maxAge);
          // This check runs after loadPlaylist returns, so a cancel during the load overrides any
          // status it set and reports CANCELLED_LOADING.
          if ((this.cancelled) || ((this.fileTask != null) && (this.fileTask.isCancelled())) || ((this.expandTask != null) && (this.expandTask.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else {
            if (newPlaylist != null)
            {
              if (newPlaylist != null)
              {
                Intent response = new Intent();
                response.setAction("com.VelvoRo.CantosdeColeiroMateiro.Audio191870.PlaylistManager.broadcast.PLAYLIST_LOADED");
                response.addCategory(Intent.CATEGORY_DEFAULT);
                // The shared playlist is replaced before the broadcast, so receivers can read it
                // right away.
                setCurrentPlaylist(newPlaylist);
                response.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(response);
              }
            } else {
              // STATUS carries whatever loadPlaylist left: NOT_FOUND, STALE or ERROR_LOADING.
              Intent response = new Intent();
              response.setAction("com.VelvoRo.CantosdeColeiroMateiro.Audio191870.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              response.addCategory(Intent.CATEGORY_DEFAULT);
              response.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.STATUS", this.status.name());
              response.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.FILENAME", filename);
              sendBroadcast(response);
            }
          }
        }
      }
      else if ("com.VelvoRo.CantosdeColeiroMateiro.Audio191870.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // The expansion builds a new playlist from four string-array resources, keeping the
        // current playlist's id, title, description, author, version and category.
        Playlist incompletePlaylist = currentPlaylist;
        Playlist result = null;
        String playlistId = null;
        if (incompletePlaylist != null)
        {
          playlistId = incompletePlaylist.id;
          // Each resource ID defaults to 0 when its extra is absent.
          int filesId = intent.getIntExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesId = intent.getIntExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsId = intent.getIntExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesId = intent.getIntExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.FILENAME");
          
          // A missing FILENAME still passes this test, because null is not equal to "";
          // savePlaylist then reports ERROR_SAVING.
          boolean saveOnCompletion = (!"".equals(filename)) && (intent.getBooleanExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
          
          // A cancel that arrived before expansion starts is reported at once, with the playlist
          // id rather than a filename.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          else if (incompletePlaylist != null)
          {
            Resources rc = getResources();
            if (rc != null)
            {
              this.expandTask = new Playlist.PlaylistExpander(incompletePlaylist.id, incompletePlaylist.title);
              if (this.expandTask != null)
              {
                String[] files = rc.getStringArray(filesId);
                String[] titles = rc.getStringArray(titlesId);
                String[] descriptions = rc.getStringArray(descriptionsId);
                String[] trackTypes = rc.getStringArray(trackTypesId);
                this.expandTask.description = incompletePlaylist.description;
                this.expandTask.author = incompletePlaylist.author;
                this.expandTask.version = incompletePlaylist.version;
                this.expandTask.category = incompletePlaylist.category;
                result = this.expandTask.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // a cancel before the expansion was reported above and returned
          if ((this.expandTask == null) || (!this.expandTask.isCancelled()))
          {
            if (result != null)
            {
              // When saveOnCompletion is set, the status then moves on to SAVING and then SAVED or
              // ERROR_SAVING, and a second broadcast follows the EXPANDED one.
              setStatus(PlaylistStatus.EXPANDED);
              if (result != null)
              {
                Intent response = new Intent();
                response.setAction("com.VelvoRo.CantosdeColeiroMateiro.Audio191870.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                response.addCategory(Intent.CATEGORY_DEFAULT);
                setCurrentPlaylist(result);
                response.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.PLAYLIST_ID", result.id);
                sendBroadcast(response);
              }
              if (saveOnCompletion) {
                savePlaylist(result, filename);
              }
            }
            else
            {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          }
          else
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }
      else if ("com.VelvoRo.CantosdeColeiroMateiro.Audio191870.PlaylistManager.action.SAVE".equals(action))
      {
        // If no playlist has been loaded or expanded, pl is null and savePlaylist reports
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        Playlist pl = currentPlaylist;
        String filename = intent.getStringExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.FILENAME");
        savePlaylist(pl, filename);
      }
      else if ("com.VelvoRo.CantosdeColeiroMateiro.Audio191870.PlaylistManager.action.CANCEL".equals(action)) {
        // cancellation is handled in onStartCommand
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread before the intent is queued, so a CANCEL reaches the task the
    // worker is running now. The CANCEL intent is still passed on to super and queued, where
    // onHandleIntent ignores it.
    if ((intent != null) && ("com.VelvoRo.CantosdeColeiroMateiro.Audio191870.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.fileTask != null) {
        this.fileTask.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
      }
      if (this.expandTask != null) {
        this.expandTask.cancel();
      }
      // Stopping the service leads to onDestroy, which repeats these cancellations for any task
      // still pending or running.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
