/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file through
 * Playlist.PlaylistLoader and keeps it unless it is older than a maximum age, EXPAND builds a new
 * playlist from four string-array resources using the metadata of the current shared playlist, and
 * SAVE writes the shared playlist to a file. Each outcome is reported by a broadcast with
 * CATEGORY_DEFAULT. Every PlaylistStatus change is also written to private shared preferences so
 * other components can query it through the static status helpers. The loaded or expanded playlist
 * lives in one static field. CANCEL is handled on the main thread in onStartCommand, which sets
 * flags and cancels the loader and expander that the worker thread checks after each step.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task
 * requests in a service on a separate handler thread.
 */
public class Audio191872_PlaylistManager extends IntentService {
	
	/**
	 * Serves as the prefix of every action and broadcast name and as the name of the shared
	 * preferences file that holds the status.
	 */
	static final String PLAYLIST_MANAGER_ID = "com.VelvoRo.CantosdeColeiroMateiro.Audio191872.PlaylistManager";
	/**
	 * Key inside that preferences file; its value is a PlaylistStatus name, which getStatus turns
	 * back into the enum with valueOf.
	 */
	private static final String PREF_STATUS = "STATUS";
	
	static final String PLAYLIST_MANAGER_ACTION_LOAD = PLAYLIST_MANAGER_ID + ".action.LOAD";
	static final String PLAYLIST_MANAGER_ACTION_SAVE = PLAYLIST_MANAGER_ID + ".action.SAVE";
	static final String PLAYLIST_MANAGER_ACTION_EXPAND = PLAYLIST_MANAGER_ID + ".action.EXPAND";
	static final String PLAYLIST_MANAGER_ACTION_CANCEL = PLAYLIST_MANAGER_ID + ".action.CANCEL";
	
	static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_ID + ".broadcast.PLAYLIST_LOADED";
	static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_ID + ".broadcast.PLAYLIST_SAVED";
	static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_ID + ".broadcast.PLAYLIST_EXPANDED";
	static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_ID + ".broadcast.PLAYLIST_NOT_LOADED";
	static final String PLAYLIST_MANAGER_BROADCAST_ERROR = PLAYLIST_MANAGER_ID + ".broadcast.ERROR";
	
	static final String PLAYLIST_MANAGER_EXTRA_FILENAME = "com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.FILENAME";
	static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = "com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = "com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.FILES_RES_ID";
	static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = "com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.TITLES_RES_ID";
	static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = "com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = "com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = "com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String PLAYLIST_MANAGER_EXTRA_STATUS = "com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.STATUS";
	static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID = "com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Default maximum age for LOAD when the intent has no max-age extra. A file whose timestamp is
	 * 25 hours older than the start of the load is therefore reported STALE.
	 */
	static final long PLAYLIST_STALE_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
	
	/**
	 * Static, so a later EXPAND or SAVE handled by a new service instance still reads what an
	 * earlier LOAD or EXPAND stored here.
	 */
	private static Playlist sharedPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
	 * onHandleIntent replaces them on the worker thread. Each load and each save creates a new
	 * loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * In-memory copy of the last value passed to setStatus; broadcastError and the NOT_LOADED
	 * broadcast send this copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by CANCEL and never reset, so after a cancel every later LOAD and EXPAND on this
	 * instance reports itself cancelled. SAVE does not check it.
	 */
	private volatile boolean cancelled;
	
	/* ANDROID */
	
	public Audio191872_PlaylistManager() {
		// This name is given to the worker thread.
		super("Audio191872_PlaylistManager");
	}
	
	/**
	 * Called by the system when the service is first created.  Do not call this method directly.
	 */
	@Override
	public void onCreate() {
		// The service is being created
		super.onCreate();
	}
	
	/**
	 * Called by the system to notify a Service that it is no longer used and is being removed.
	 * Pending loads and expansions are cancelled here.
	 */
	@Override
	public void onDestroy() {
		// The service is no longer used and is being destroyed.
		
		if (status != PlaylistStatus.SAVING && loader != null ) {
			// While status is SAVING the loader is not marked cancelled, so a save that is
			// underway at destruction is left unmarked.
			if (loader.isPending() || loader.isRunning()) 
				loader.state = Playlist.PlaylistLoader.TaskState.CANCELLED; // Ignore future results
		}
		
		// The expander is cancelled whatever the status is.
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) 
				expander.cancel();
		}
		
		super.onDestroy();
	}
	
	// Executed by Thread #2, the Handler/Messaging thread
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {
				
				// Status is written before the filename check, so a missing filename still passes
				// through LOADING before ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
				// A value of zero or less turns off the age check in loadPlaylist.
				final long maxAgeMillisecs = intent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, PLAYLIST_STALE_AGE_MILLISECS);
				
				if (filename != null && !"".equals(filename)) {
					
					final Playlist playlistLoaded = loadPlaylist(filename, maxAgeMillisecs);
					
					// Checked after loading returns. An expander cancelled during an earlier
					// EXPAND also counts, because the field keeps it. Any playlist that was read
					// is then discarded.
					if (cancelled ||  (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// A null result covers STALE, NOT_FOUND and ERROR_LOADING; the broadcast
						// carries the status so receivers can tell them apart.
						if (playlistLoaded != null) {
							
							if (playlistLoaded != null) {
								Intent broadcastIntent = new Intent();
								
								broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is replaced only on success, so a failed
								// load keeps the earlier one.
								sharedPlaylist = playlistLoaded; // At this point it should NOT be null.
								broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							
							broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {
				
				// EXPAND builds a new playlist from four string-array resources. It copies id,
				// title, version, language, source and category from the current sharedPlaylist.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlistExpanded = null;
				// Read once into a local, so this expansion uses one playlist even if setPlaylist
				// replaces the field meanwhile.
				final Playlist playlistToExpand = sharedPlaylist;
				String playlistID = null;
				
				if (playlistToExpand != null) {
					
					playlistID = playlistToExpand.id;
					// A missing ID defaults to 0, and that 0 is passed straight to getStringArray.
					final int filesResID = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
					// A null filename passes this test because "".equals(null) is false;
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false));
					
					// This check runs before any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {
						// Else 'playlistExpanded' stays 'null'
						Resources res = getResources();
						if (res != null) {
							// Stored in the field before expand runs, so a CANCEL on the main
							// thread can reach it mid-expansion.
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResID);
								String[] titles = res.getStringArray(titlesResID);
								String[] descriptions = res.getStringArray(descriptionsResID);
								String[] trackTypes = res.getStringArray(trackTypesResID);
								expander.version = playlistToExpand.version;
								expander.language = playlistToExpand.language;
								expander.source = playlistToExpand.source;
								expander.category = playlistToExpand.category;
								playlistExpanded = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancel during expand reports CANCELLED_EXPANDING even if build returned a
					// playlist, and sharedPlaylist keeps its old value.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else {
						if (playlistExpanded != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (playlistExpanded != null) {
								Intent broadcastIntent = new Intent();
								
								broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								sharedPlaylist = playlistExpanded;
								// The expander was built with the id of the source playlist, so
								// this extra is normally the same id receivers already know.
								broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, sharedPlaylist.id);
								sendBroadcast(broadcastIntent);
							}
							 
							// Runs after the EXPANDED broadcast on the same thread, so status
							// moves on to SAVING and then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(playlistExpanded, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistID);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {
				
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
				
				// Writes whatever the static field holds; when it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(sharedPlaylist, filename);
				
			} else if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
				// CANCEL still reaches this queue after onStartCommand has handled it.
				// Handled in onStartCommand()
			}
		}
	}
	
	// Executed by thread #1, UI thread
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// takes effect at once rather than waiting behind queued work. stopSelf then leads to
			// onDestroy.
			if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The super call queues every intent, including CANCEL, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/* PLAYLIST */
	
	static Playlist getPlaylist() {
		return sharedPlaylist;
	}
	
	/**
	 * Replaces the shared playlist without any broadcast or status change.
	 */
	static void setPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
	
	/**
	 * Returns the playlist only when it was read, not cancelled or failed, and is within
	 * maxAgeMillisecs. Otherwise it returns null. The status stays LOADING on cancel and becomes
	 * STALE, NOT_FOUND or ERROR_LOADING otherwise.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		
		Playlist playlistLoaded = null;
		
		// Stored in the field before load starts, so CANCEL and onDestroy can mark it while it
		// runs.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlistLoaded;
		}
		
		try {
			// Taken before reading, so age is measured from when the load began.
			long startMillisecs = System.currentTimeMillis();
			loader.load(this, filename); // Load from disk
			
			// On cancel the status stays LOADING; onHandleIntent then sees the cancellation and
			// reports it.
			if (loader.isCancelled() || loader.isFailed()) {
				if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlistLoaded;
			}
			
			long ageMillisecs = startMillisecs - loader.timestamp;
			// Example with the default one-day limit: a timestamp two days before the start gives
			// ageMillisecs 172,800,000, which is more than 86,400,000, so the result is STALE. A
			// timestamp later than the start gives a negative age and is also STALE.
			if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) { // (clock set back: millisecs < 0)
				setStatus(PlaylistStatus.STALE);
			} else {
				playlistLoaded = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			}
		} catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlistLoaded;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		
		// A null playlist or a null or empty filename skips straight to the error tail below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader from any earlier load. onDestroy leaves this loader alone while
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			
			try {
				loader.save(this, filename); // Do actual save
				
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				
				broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
				
				// Skips the error tail; an IOException falls through to it instead.
				return;
				
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		
		// Reached on bad input or a failed write; the error broadcast carries the filename.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/* STATUS */
	
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Works from any context because it opens the same preferences file that setStatus writes.
		// Before the first write the result is UNKNOWN.
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_ID, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_ID, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows is sent.
				editor.commit();
			}
		}
	}
	
	/**
	 * Filename and playlist ID extras are added only when they are non-null; the status extra is
	 * always present.
	 */
	private void broadcastError(String filename, String playlistID) { // Sends the current 'status'
		
		Intent broadcastIntent = new Intent();
		
		broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
		if (playlistID != null)
			broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistID);
		sendBroadcast(broadcastIntent);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving, so during an expansion
		// isExpanding, isLoading and isSaving all return true.
		return playlistStatus == PlaylistStatus.LOADING
				|| playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		return playlistStatus == PlaylistStatus.SAVING
				|| playlistStatus == PlaylistStatus.EXPANDING;
	}
}
