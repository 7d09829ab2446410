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

// The PlaylistManager class loads, saves, and expands playlists in a background thread, in order to
//	prevent hanging the UI while potentially time-consuming work is done.
public class Audio191876_PlaylistManager extends IntentService
{
	// the currently loaded playlist
	private static Playlist currentPlaylist = null;
	// static accessor part of the singleton pattern
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// This is a static method used to get the status
	// Note that we need the caller's Context to be passed in as a parameter
	// If the status is unknown, then we will just return "UNKNOWN"
	static PlaylistStatus getStatus(ContextWrapper caller)
	{
		PlaylistStatus myStatus = PlaylistStatus.UNKNOWN;
		// This preferences name and key must match setStatus. The persisted value outlives the
		// process, so it may still be LOADING or EXPANDING from a run that never finished.
		SharedPreferences sharedPrefs = caller.getSharedPreferences("com.VelvoRo.CantosdeColeiroMateiro.Audio191876.PlaylistManager", Context.MODE_PRIVATE);
		if ( sharedPrefs != null )
		{
			// valueOf throws IllegalArgumentException for a stored name that is no longer an enum
			// constant, so renaming a constant breaks reading older saved values.
			if ( sharedPrefs.contains("STATUS") )
				myStatus = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return myStatus;
	}

	// static mutator part of the singleton pattern
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper caller)
	{
		return getStatus(caller) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper caller)
	{
		PlaylistStatus currentStatus = getStatus(caller);
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper caller)
	{
		PlaylistStatus currentStatus = getStatus(caller);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}

	// we cannot make this a static method, because it works with instance data (mainly loader)
	private void savePlaylist(Playlist thePlaylist, String filename)
	{
		// Every path except a successful save falls through to ERROR_SAVING, and the filename may
		// be null in that broadcast.
		if ( thePlaylist != null )
		{
			if ( filename != null && !filename.equals("") )
			{
				setStatus(PlaylistStatus.SAVING);
				loader = new Playlist.PlaylistLoader(thePlaylist);
				if ( loader == null )
					return;
				else
				{
					try
					{
						loader.save(this, filename);
						setStatus(PlaylistStatus.SAVED);

						// send a broadcast with an intent so any listeners know that the playlist was saved
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.VelvoRo.CantosdeColeiroMateiro.Audio191876.PlaylistManager.broadcast.PLAYLIST_SAVED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);

						// we need to exit here
						return;
					}
					catch (IOException ioe)
					{
						ioe.printStackTrace();
					}
				}
			}
		}

		// we can only get here if we could not save the playlist
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus newStatus)
	{
		// first set instance data
		status = newStatus;
		// then, try to store in shared preferences
		SharedPreferences sharedPrefs = getSharedPreferences("com.VelvoRo.CantosdeColeiroMateiro.Audio191876.PlaylistManager", Context.MODE_PRIVATE);
		if ( sharedPrefs != null )
		{
			SharedPreferences.Editor editPrefs = sharedPrefs.edit();
			if ( editPrefs != null )
			{
				editPrefs.putString("STATUS", newStatus.name());
				// commit writes synchronously, so the new status can be read through getStatus
				// before the broadcast that follows it is sent.
				editPrefs.commit();
			}
		}
	}

	private void broadcastError(String filename, String id)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.VelvoRo.CantosdeColeiroMateiro.Audio191876.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so callers must call setStatus before this.
		broadcastIntent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.STATUS", status.name());
		if ( filename != null )
			broadcastIntent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.FILENAME", filename);
		if ( id != null )
			broadcastIntent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.PLAYLIST_ID", id);
		sendBroadcast(broadcastIntent);
	}

	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if ( loader == null )
			return result;
		else
		{
			try
			{
				// Age is measured from before the open. With the 24-hour default of 86400000 ms, a
				// file modified 25 hours earlier is STALE and yields null.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A loader that failed without throwing gives ERROR_LOADING, and result stays null.
				if ( !loader.isCancelled() && !loader.isFailed() )
				{
					// a non-positive max age accepts a file of any age
					long fileAge = now - loader.timestamp;
					// A positive max age also rejects a modification time in the future, where
					// fileAge is negative.
					if ( maxAge <= 0 || (fileAge >= 0 && fileAge <= maxAge) )
					{
						result = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
				else if ( loader.isFailed() )
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException notfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	// A default (no-arg) constructor is needed in order for the Android OS runtime to instantiate the class
	public Audio191876_PlaylistManager()
	{
		super("Audio191876_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// make sure the loader and expander are terminated, unless a save is in progress
		if ( status != PlaylistStatus.SAVING && loader != null )
		{
			if ( loader.isPending() || loader.isRunning() )
				loader.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
		}
		if ( expander != null )
		{
			if ( expander.isPending() || expander.isRunning() )
				expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if ( intent != null )
		{
			final String action = intent.getAction();
			if ( "com.VelvoRo.CantosdeColeiroMateiro.Audio191876.PlaylistManager.action.LOAD".equals(action) )
			{
				setStatus(PlaylistStatus.LOADING);
				// we need the filename and the max age in milliseconds in order to proceed
				String filename = intent.getStringExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.FILENAME");
				// A missing extra means 86400000 ms, which is 24 hours. Zero or a negative value
				// accepts a file of any age.
				long maxAge = intent.getLongExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if ( filename != null && !"".equals(filename) )
				{
					Playlist thePlaylist = loadPlaylist(filename, maxAge);
					// only broadcast if neither the load nor the expand has been cancelled
					if ( !cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()) )
					{
						if ( thePlaylist != null )
						{
							if ( thePlaylist != null )
							{
								// send a broadcast with an intent so any listeners know that the playlist was loaded
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.VelvoRo.CantosdeColeiroMateiro.Audio191876.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// the currentPlaylist static field is for use by other classes
								setCurrentPlaylist(thePlaylist);
								broadcastIntent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.VelvoRo.CantosdeColeiroMateiro.Audio191876.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries why nothing loaded, such as STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastIntent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					// if the filename is empty, then pass that in a sent intent
					broadcastError(filename, null);
				}
			}
			else if ( "com.VelvoRo.CantosdeColeiroMateiro.Audio191876.PlaylistManager.action.EXPAND".equals(action) )
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist result;
				// Read the static field once so the whole expand works on one playlist even if it
				// is replaced meanwhile.
				Playlist playlist = currentPlaylist;
				if ( playlist != null )
				{
					boolean saveAfterExpand = false;
					// resource ids of the string arrays the playlist is expanded from
					int filesID = intent.getIntExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.FILES_RES_ID", 0),
						titlesID = intent.getIntExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.TITLES_RES_ID", 0),
						descsID = intent.getIntExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0),
						tracktypesID = intent.getIntExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String targetFilename = intent.getStringExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.FILENAME");
					// A null filename passes this check. The later save then fails with
					// ERROR_SAVING.
					if ( (!("".equals(targetFilename))) && intent.getBooleanExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) )
						saveAfterExpand = true;
					if ( cancelled )
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						result = null;
						return;
					}
					else if ( playlist != null )
					{
						Resources res = getResources();
						if ( res != null )
						{
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if ( expander != null )
							{
								String[] files = res.getStringArray(filesID),
										titles = res.getStringArray(titlesID),
										trackdescrs = res.getStringArray(descsID),
										tracktypes = res.getStringArray(tracktypesID);
								// copy the playlist's fields to the expander before building the expanded playlist
								Playlist.PlaylistExpander copyOfExpander = expander;
								copyOfExpander.album = playlist.album;
								copyOfExpander.artist = playlist.artist;
								copyOfExpander.description = playlist.description;
								copyOfExpander.genre = playlist.genre;
								result = copyOfExpander.expand(files, titles, trackdescrs, tracktypes).build();
							}
							else
								result = null;
						}
						else
							result = null;
					}
					else
						result = null;

					// only broadcast if the expand has not been cancelled
					if ( expander != null && expander.isCancelled() )
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else if ( result != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// send a broadcast with an intent so any listeners know that the playlist was expanded
						if ( result != null )
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.VelvoRo.CantosdeColeiroMateiro.Audio191876.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// the currentPlaylist static field is for use by other classes
							setCurrentPlaylist(result);
							broadcastIntent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.PLAYLIST_ID", result.id);
							sendBroadcast(broadcastIntent);
						}
						// The save runs only after currentPlaylist is replaced and EXPANDED is
						// broadcast, so status moves from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING.
						if ( saveAfterExpand )
						{
							savePlaylist(result, targetFilename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist.id);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ( "com.VelvoRo.CantosdeColeiroMateiro.Audio191876.PlaylistManager.action.SAVE".equals(action) )
			{
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
			else if ( "com.VelvoRo.CantosdeColeiroMateiro.Audio191876.PlaylistManager.action.CANCEL".equals(action) )
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * CANCEL is handled here because this runs on the main thread as soon as the intent arrives,
	 * while onHandleIntent runs queued intents one at a time and would only see CANCEL after the
	 * current job ends.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ( intent != null )
		{
			final String action = intent.getAction();
			if ( "com.VelvoRo.CantosdeColeiroMateiro.Audio191876.PlaylistManager.action.CANCEL".equals(action) )
			{
				// This flag is never cleared, so every later LOAD or EXPAND handled by this same
				// service instance reports a cancellation.
				cancelled = true;
				if ( loader != null )
					loader.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
				if ( expander != null )
					expander.cancel();
				stopSelf();
			}
		}
		// The CANCEL intent is still queued; onHandleIntent ignores it when it comes up.
		return super.onStartCommand(intent, flags, startId);
	}
}
