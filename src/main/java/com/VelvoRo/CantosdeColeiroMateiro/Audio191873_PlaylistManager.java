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

/**
 * Asynchronous task to manage playlist loading, expanding and saving.
 *
 */
public class Audio191873_PlaylistManager extends IntentService {
	
	/** Preferences file. */
	private static final String PREFS_FILENAME = "com.VelvoRo.CantosdeColeiroMateiro.Audio191873.PlaylistManager";
	
	/** Preference key. */
	private static final String PREFS_STATUS_KEY = "STATUS";
	
	/* Status keys. */
	public static final String STATUS_KEY = "com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.STATUS";
	
	/** Additionally saved keys. */
	public static final String FILENAME_KEY = "com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.FILENAME";
	public static final String PLAYLIST_ID_KEY = "com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.PLAYLIST_ID";

	public static final String ACTION_LOAD =  "com.VelvoRo.CantosdeColeiroMateiro.Audio191873.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND =  "com.VelvoRo.CantosdeColeiroMateiro.Audio191873.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE =  "com.VelvoRo.CantosdeColeiroMateiro.Audio191873.PlaylistManager.action.SAVE";
	
	public static final String ACTION_CANCEL = "com.VelvoRo.CantosdeColeiroMateiro.Audio191873.PlaylistManager.action.CANCEL";

	
	public static final String LOADED_BROADCAST = "com.VelvoRo.CantosdeColeiroMateiro.Audio191873.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String NOT_LOADED_BROADCAST = "com.VelvoRo.CantosdeColeiroMateiro.Audio191873.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String EXPANDED_BROADCAST = "com.VelvoRo.CantosdeColeiroMateiro.Audio191873.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ERROR_BROADCAST = "com.VelvoRo.CantosdeColeiroMateiro.Audio191873.PlaylistManager.broadcast.ERROR";
	
	public static final String SAVED_BROADCAST = "com.VelvoRo.CantosdeColeiroMateiro.Audio191873.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/** 
	 * Extra keys.
	 */
	public static final String MAX_AGE_MILLISECS_KEY = "com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String FILES_RES_ID_KEY = "com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.FILES_RES_ID";
	public static final String TITLES_RES_ID_KEY = "com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID_KEY = "com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID_KEY = "com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String SAVE_AFTER_EXPANDING_KEY = "com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Current status of the manager.
	 */
	private volatile PlaylistStatus status;
	
	/**
	 * The expander currently in use (if any).
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * The loader currently in use (if any), for loading or saving.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	/**
	 * Cancelled flag.
	 */
	private volatile boolean cancelled;
	
	/**
	 * The current playlist, shared with the activity
	 * through getCurrentPlaylist() and setCurrentPlaylist().
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Constructor.
	 */
	public Audio191873_PlaylistManager() {
		// The name labels the IntentService worker thread, which handles queued intents one at a
		// time, in arrival order.
		super("Audio191873_PlaylistManager");

		// This status lives only in memory; nothing is written to preferences until setStatus() is
		// first called.
		this.status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * Get the internal currentPlaylist instance.
	 * @return
	 */
	static Playlist getCurrentPlaylist() {
		// This static instance is shared by every service instance and its callers; it is replaced
		// only after a successful load or expansion.
		return Audio191873_PlaylistManager.currentPlaylist;
	}

	/**
	 * Attempts to load the specified playlist.
	 * @param filename                Name of the playlist file.
	 * @param maxPlaylistAgeMillisecs Maximum set age; if not positive, doesn't bother checking when it was last saved.
	 * @return the loaded playlist; null if it was not loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxPlaylistAgeMillisecs) {
		// Returns null when the playlist is stale, missing, unreadable, failed or cancelled. When
		// cancelled, the status is left as the caller set it.
		Playlist loadedPlaylist = null;
		this.playlistLoader = new Playlist.PlaylistLoader();
		if (this.playlistLoader != null) {
			try {
				// Get current time.
				long currentTimeMillis = System.currentTimeMillis();
				
				playlistLoader.load(this, filename);
				
				// Check if it was cancelled in the meantime.
				if (! playlistLoader.isCancelled() && ! playlistLoader.isFailed()) {
					// Check the playlist's age.
					long ellapsedTimeSinceLastChangeMillisecs = currentTimeMillis - playlistLoader.timestamp;
					// A maxPlaylistAgeMillisecs of zero or less disables the age check. A negative
					// elapsed time, meaning the saved time is ahead of the clock, counts as stale.
					// For example, with a one-day limit of 86400000, a file changed 90000000 ms
					// ago is STALE and is not built.
					if ((maxPlaylistAgeMillisecs > 0) && (ellapsedTimeSinceLastChangeMillisecs < 0 || ellapsedTimeSinceLastChangeMillisecs > maxPlaylistAgeMillisecs)) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						loadedPlaylist = playlistLoader.toPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistLoader.isFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This catch must stay before the IOException catch, because FileNotFoundException
				// is a subclass and would otherwise be unreachable.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
	
		return loadedPlaylist;
	}

	/**
	 * This helper method retrieves the current status of the manager.
	 * @param context
	 * @return
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Reads the persisted status, so callers can query it without a reference to the running
		// service.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_STATUS_KEY)) {
				// valueOf() throws IllegalArgumentException if the stored text no longer names a
				// PlaylistStatus constant.
				status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	/**
	 * Set the internal currentPlaylist instance.
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio191873_PlaylistManager.currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		
		// A null or empty filename, or no playlist, ends with ERROR_SAVING and an error broadcast.
		// Nothing is written.
		if (playlist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			
			// Let the activity know about the error!
			this.broadcastError(filename, null);
			
			return;
		}
		
		// Setting SAVING first keeps onDestroy() from cancelling this loader while the save is
		// running.
		this.setStatus(PlaylistStatus.SAVING);
		this.playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (this.playlistLoader == null) {
			// Something went VERY wrong!
			return;
		}

		try {
			// Save!
			this.playlistLoader.save(this, filename);
			
			// Done saving!
			this.setStatus(PlaylistStatus.SAVED);
			
			// Need to let our Activity know!
			Intent intent = new Intent();
			intent.setAction(SAVED_BROADCAST);
			intent.addCategory(Intent.CATEGORY_DEFAULT); 
			intent.putExtra(FILENAME_KEY, filename);
			
			this.sendBroadcast(intent);
			
		} catch (IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			
			// Let the activity know about the error!
			this.broadcastError(filename, null);
		}
	}
	
	/**
	 * Sets the current status.
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		// The status is kept both in the field and in preferences. commit() writes synchronously,
		// so getStatus() sees the new value as soon as this returns.
		this.status = status;

		SharedPreferences prefs = this.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcast an error.
	 * @param filename Filename.
	 * @param id       Playlist ID.
	 */
	private void broadcastError(String filename, String id) {
		// Need to let our Activity know about the error!
		Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT); 
		
		// The broadcast carries the status at sending time, so setStatus() must be called before
		// broadcastError().
		intent.putExtra(STATUS_KEY, this.status.name());
		if (filename != null) {
			intent.putExtra(FILENAME_KEY, filename);
		}
		if (id != null) {
			intent.putExtra(PLAYLIST_ID_KEY, id);
		}
		
		this.sendBroadcast(intent);
	}
	
	/**
	 * Helper method to check if we're expanding the playlist.
	 * @param context
	 * @return
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Helper method to check if we're loading the playlist.
	 * @param context
	 * @return
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING reports as loading here and as saving in isSaving().
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Helper method to check if we're saving the playlist.
	 * @param context
	 * @return
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * The loader is stopped by setting its state directly, and only when not SAVING, so a save in
	 * progress is allowed to finish.
	 */
	@Override
	public void onDestroy() {
		// Cancel the loader, if it's running!
		if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null &&
				(this.playlistLoader.isRunning() || this.playlistLoader.isPending())) {
			// Set to cancelled, so it can finish as quickly as possible.
			this.playlistLoader.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
		}

		// Cancel the expander (if running)
		if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
			this.playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, one intent at a time. A cancel request would arrive here only
		// after the current job, which is why it is acted on in onStartCommand().
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// Load playlist
				this.setStatus(PlaylistStatus.LOADING);
				
				// A missing age extra defaults to 86400000 ms, which is 24 hours. A value of zero
				// or less turns off the staleness check.
				String filename = intent.getStringExtra(FILENAME_KEY);
				// Defaults to one day.
				final long maxPlaylistAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_KEY, DateUtils.DAY_IN_MILLIS);
				
				if (filename != null && !("".equals(filename))) {
					// The result is broadcast only if no cancel flag is set and neither the loader
					// nor the expander reports being cancelled. Otherwise the outcome is
					// CANCELLED_LOADING.
					Playlist loadedPlaylist = this.loadPlaylist(filename, maxPlaylistAgeMillisecs);
				
					// Need to let our Activity know it was loaded!
					if (!this.cancelled &&
							(this.playlistLoader == null || ! this.playlistLoader.isCancelled()) &&
							(this.playlistExpander == null || ! this.playlistExpander.isCancelled())) {
						if (loadedPlaylist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(LOADED_BROADCAST);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT); 
							
							// Stored before broadcasting, so receivers that call
							// getCurrentPlaylist() get the new playlist.
							Audio191873_PlaylistManager.currentPlaylist = loadedPlaylist;

							loadedIntent.putExtra(FILENAME_KEY, filename);
								
							this.sendBroadcast(loadedIntent);
						} else {
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(NOT_LOADED_BROADCAST);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT); 
							// Possible values are STALE, NOT_FOUND and ERROR_LOADING.
							notLoadedIntent.putExtra(STATUS_KEY, this.status.name());
							notLoadedIntent.putExtra(FILENAME_KEY, filename);
								
							this.sendBroadcast(notLoadedIntent);
						}
					} else {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						// Let the activity know about it.
						this.broadcastError(filename, null);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					
					// Let the activity know about the error!
					this.broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expand playlist
				this.setStatus(PlaylistStatus.EXPANDING);
				
				boolean expanded = false;
				boolean saveAfterExpanding = false;
				
				// The current playlist is the one to be expanded.
				Playlist currentPlaylist = Audio191873_PlaylistManager.currentPlaylist;

				if (currentPlaylist != null) {
					// The old ID is kept because currentPlaylist is reassigned to the expansion
					// result, which may be null.
					String strOldPlaylistId = currentPlaylist.id;
					
					// Get the files' array string resource ID.
					int filesResId = intent.getIntExtra(FILES_RES_ID_KEY, 0);
					
					// Get the titles array string resource ID.
					int titlesResId = intent.getIntExtra(TITLES_RES_ID_KEY, 0);
					
					// Get the descriptions array string resource ID.
					int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_KEY, 0);

					// Get the track types array string resource ID.
					int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_KEY, 0);

					// Get the filename (the playlist is saved after expanding only if it's non-empty).
					String outputFilename = intent.getStringExtra(FILENAME_KEY);
					// A null filename passes this check. Saving then fails in savePlaylist() with
					// ERROR_SAVING.
					if (! "".equals(outputFilename)) {
						saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_KEY, false);
					}
					
					if (this.cancelled) {
						// Cancelled before expanding.
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						// Let the activity know it was cancelled.
						this.broadcastError(null, currentPlaylist.id);
						return;
					} else {
						// Expand!
						final Resources resources = this.getResources();
						if (resources != null) {
							this.playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (this.playlistExpander != null) {
								
								// A missing resource ID extra arrives as 0. getStringArray()
								// throws Resources.NotFoundException for an ID it cannot resolve.
								String[] fileNames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// Settings are copied from the current playlist, so the expanded
								// playlist keeps its timestamp, language, output filename and
								// network flag.
								this.playlistExpander.lastSaveTimestampMillis = currentPlaylist.lastSaveTimestampMillis;
								this.playlistExpander.language = currentPlaylist.language;
								// This uses the playlist's own output filename. The intent's
								// FILENAME_KEY is used only for the optional save afterwards.
								this.playlistExpander.outputFilename = currentPlaylist.outputFilename;
								this.playlistExpander.checkNetworkStatus = currentPlaylist.checkNetworkStatus;
								
								currentPlaylist = this.playlistExpander.expand(fileNames, titles, descriptions, trackTypes).build();
								// A null result from build() counts as a failed expansion.
								expanded = (currentPlaylist != null);
							} else {
								expanded = false;
							}
						}
					}
				
					// Check if cancelled or not...
					if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
						// Cancelled while still loading!
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						// Let the activity know it was cancelled.
						this.broadcastError(null, strOldPlaylistId);
					} else if (expanded) {
						this.setStatus(PlaylistStatus.EXPANDED);
						
						// Need to let our Activity know it was expanded!
						if (currentPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(EXPANDED_BROADCAST);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT); 
							
							// The shared playlist is replaced only on success; after a failure or
							// cancellation the old one remains.
							Audio191873_PlaylistManager.currentPlaylist = currentPlaylist;
							expandedIntent.putExtra(PLAYLIST_ID_KEY, currentPlaylist.id);
								
							this.sendBroadcast(expandedIntent);
						}
						
						// Are we saving?
						if (saveAfterExpanding) {
							// Runs after the EXPANDED broadcast. The status then moves on to
							// SAVING, and finally to SAVED or ERROR_SAVING.
							this.savePlaylist(currentPlaylist, outputFilename);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						// Let the activity know about the error!
						this.broadcastError(null, strOldPlaylistId);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					// Let the activity know about the error!
					this.broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist() sets SAVING again, or sets ERROR_SAVING if there is no current
				// playlist.
				this.setStatus(PlaylistStatus.SAVING);
				
				String outputFilename = intent.getStringExtra(FILENAME_KEY);
				
				this.savePlaylist(Audio191873_PlaylistManager.currentPlaylist, outputFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do; cancelling is handled in onStartCommand().
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand() runs on the main thread as soon as the intent arrives, so
			// cancelling here reaches a job that is already running. The flag is never cleared for
			// the life of this instance.
			if (ACTION_CANCEL.equals(action)) {
				// Do it!
				this.cancelled = true;
				
				// Cancel the loader too!
				if (this.playlistLoader != null) {
					this.playlistLoader.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
				}
				
				// Cancel the expander too!
				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}
				
				// Stop this service as soon as possible.
				this.stopSelf();
			}
		}

		// The super call queues the intent for onHandleIntent(). Cancel intents are queued as well
		// and ignored there.
		return super.onStartCommand(intent, flags, startId);
	}
}
