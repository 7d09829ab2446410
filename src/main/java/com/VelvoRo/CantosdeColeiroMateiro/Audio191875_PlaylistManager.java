/*
 * Runs playlist work on one background worker thread: loading a playlist file, expanding the
 * current playlist with track data from string-array resources, and saving a playlist to a file.
 * Requests hand results to each other through a static current playlist, which a successful load
 * or expand replaces and a save writes out. Each step records its status name in a private
 * shared-preferences file, so readStatus and its helpers can report progress without holding a
 * service instance. Results go out as broadcasts carrying a filename, playlist id or status, and a
 * cancel intent is acted on in onStartCommand before it is queued.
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
 * An {@link IntentService} subclass for handling asynchronous playlists
 * operations in a service on a separate handler thread.
 */
public class Audio191875_PlaylistManager extends IntentService {

	/**
	 * Extra keys read from incoming intents and written into the outgoing broadcasts.
	 */
	static final String EXTRA_FILENAME = "com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = "com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = "com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.STATUS";
	
	
    /**
     * Actions dispatched by onHandleIntent; CANCEL is also intercepted in onStartCommand.
     */
    private final static String ACTION_LOAD = "com.VelvoRo.CantosdeColeiroMateiro.Audio191875.PlaylistManager.action.LOAD";
    private final static String ACTION_EXPAND = "com.VelvoRo.CantosdeColeiroMateiro.Audio191875.PlaylistManager.action.EXPAND";
    private final static String ACTION_SAVE = "com.VelvoRo.CantosdeColeiroMateiro.Audio191875.PlaylistManager.action.SAVE";
    private final static String ACTION_CANCEL = "com.VelvoRo.CantosdeColeiroMateiro.Audio191875.PlaylistManager.action.CANCEL";

	/**
	 * Shared by all instances in the process: set by a successful load or expand, and read by
	 * expand and save.
	 */
	private static Playlist playlist;

	/**
	 * Preferences file and key under which setStatus stores the status constant's name.
	 */
	private final static String SHARED_PREFS_FILE = "com.VelvoRo.CantosdeColeiroMateiro.Audio191875.PlaylistManager";
    private final static String SHARED_PREFS_FILE_STATUS = "STATUS";
    
     /**
      * Returns UNKNOWN when the key is absent; otherwise Enum.valueOf parses the stored name,
      * which throws IllegalArgumentException unless it matches a PlaylistStatus constant.
      */
     static PlaylistStatus readStatus(ContextWrapper context) {
    	 PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	 SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
    	 if (prefs != null) {
    		 if(prefs.contains(SHARED_PREFS_FILE_STATUS)) {
    			 status = PlaylistStatus.valueOf(
    					 prefs.getString(
    							SHARED_PREFS_FILE_STATUS,
    							PlaylistStatus.UNKNOWN.name()));
    		 }
    	 }
    	 
    	 return status;
     }
     static boolean isExpanding(ContextWrapper context) {
    	 return readStatus(context) == PlaylistStatus.EXPANDING;
     }
     /**
      * EXPANDING counts here as well, so callers treat an expansion like a load in progress.
      */
     static boolean isLoadingOrExpanding(ContextWrapper context) {
     	PlaylistStatus status = readStatus(context);
     	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
     }
     static boolean isSavingOrExpanding(ContextWrapper context) {
       	 PlaylistStatus status = readStatus(context);
       	 return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
        }
     static Playlist getCurrentPlaylist() {
    	 return playlist;
     }
     
     static void setCurrentPlaylist(Playlist playlist) {
    	 Audio191875_PlaylistManager.playlist= playlist;
     }
     
	 /**
	  * Mirrors the last setStatus value; volatile because onStartCommand and onDestroy run on the
	  * main thread while onHandleIntent runs on the worker thread.
	  */
	 private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
     /**
      * Once set by a cancel request it stays true for the rest of this instance's life.
      */
     private volatile boolean cancelled;
     /**
      * Holds the loader for a load, and is replaced by savePlaylist with the loader doing a save.
      */
     private volatile Playlist.PlaylistLoader loader;
     private volatile Playlist.PlaylistExpander expander;
	
    /**
     * A constructor is required, and must call the super <code>IntentService(String)</code>
     * constructor with a name for the worker thread.
     */
    public Audio191875_PlaylistManager() {
        // The string names the worker thread.
        super("Audio191875_PlaylistManager");
    }

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader field holds a save task, so only a load still
		// running or pending is marked cancelled.
		if(status != PlaylistStatus.SAVING && loader != null &&
			(loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
		}
		if( expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs before the intent is queued, so a cancel reaches a load or expansion
		// while onHandleIntent is still busy; a queued cancel would only arrive after that work
		// ended.
		if(intent != null &&  (ACTION_CANCEL.equals(intent.getAction()) ) ) {
			cancelled = true;
			
			if(loader != null) {
				loader.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
			}
			if(expander != null) {
				expander.cancel();
			}
			
			stopSelf();
		}
		// The cancel intent still goes to super and so is queued, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
    		final String action = intent.getAction();
                        	
	        if (ACTION_LOAD.equals(action)) {
	        	setStatus(PlaylistStatus.LOADING);
	        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// One day is the default when the caller gives no maximum age.
	        	long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); // 1 day
	            // A missing or empty filename skips loading and reports ERROR_LOADING.
	            if(filename != null && !"".equals(filename)) {
		            Playlist pl = loadPlaylist(filename, max_age_millisecs);
		            // A cancel flag, or a loader or expander left in a cancelled state, discards
		            // the result even when pl is non-null.
		            if(!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
		            	if(pl != null) {
		            		if(pl != null) {
		            			Intent broadcast_intent = new Intent();
		            			broadcast_intent.setAction("com.VelvoRo.CantosdeColeiroMateiro.Audio191875.PlaylistManager.broadcast.PLAYLIST_LOADED");
		            			broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
		            			// The current playlist is replaced before sending, so a receiver
		            			// calling getCurrentPlaylist sees the new one.
		            			setCurrentPlaylist(pl);
		            			broadcast_intent.putExtra(EXTRA_FILENAME, filename);
		            			sendBroadcast(broadcast_intent);
		            		}
		            	} else {
	            			// A null result carries the status loadPlaylist left behind
	            			// (NOT_FOUND, STALE or ERROR_LOADING).
	            			Intent broadcast_intent = new Intent();
	            			broadcast_intent.setAction("com.VelvoRo.CantosdeColeiroMateiro.Audio191875.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	            			broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
	            			broadcast_intent.putExtra(EXTRA_STATUS, status.name());	            			
	            			broadcast_intent.putExtra(EXTRA_FILENAME, filename);				            			
	            			sendBroadcast(broadcast_intent);
		            	}
		            }
		            else {
		            	setStatus(PlaylistStatus.CANCELLED_LOADING);
		    			broadcastError(filename, null);		            			
		            }
	            }
	            else {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	    			broadcastError(filename, null);
	            }
	        } else if (ACTION_EXPAND.equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);
	        	
	        	Playlist playlist_to_expand = getCurrentPlaylist();
	        	String filename = "";
	        	String playlistId = "";
	        	boolean save = false;
	        	Playlist expandedPlaylist = null;
	        	
	        	if(playlist_to_expand != null) {
	        		playlistId = playlist_to_expand.id;	        		
	        		// All four ids must be supplied; getStringArray throws
	        		// Resources.NotFoundException for an id that does not exist.
	        		int filestringresId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        		int titlestringresId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        		int descrstringresId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        		int typestringresId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        		filename = intent.getStringExtra(EXTRA_FILENAME);
	        		// A missing filename gives null, which passes this check; savePlaylist then
	        		// rejects it with ERROR_SAVING.
	        		if(!"".equals(filename)) {
	        			save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	        		}
			        // A cancel that arrived before expansion started ends the request early.
			        if(cancelled) {
			        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null,playlist_to_expand.id);
			    		return;
			        } else {
			        	if(playlist_to_expand != null) {
			        		final Resources res = getResources();
			        		if(res != null) {
			        			// Kept in a field so onStartCommand or onDestroy can cancel it
			        			// mid-expansion.
			        			expander = new Playlist.PlaylistExpander(playlist_to_expand.id, playlist_to_expand.title);
				        		if(expander != null) {
				        			final String [] filenames = res.getStringArray(filestringresId);
				        			final String [] titles = res.getStringArray(titlestringresId);
				        			final String [] descriptions = res.getStringArray(descrstringresId);
				        			final String [] track_types = res.getStringArray(typestringresId);
			    	        		
				        			// The source playlist's metadata is copied onto the expander,
				        			// so the built playlist keeps it.
				        			expander.title = playlist_to_expand.title;
				        			expander.author = playlist_to_expand.author;
				        			expander.description = playlist_to_expand.description;
				        			expander.version = playlist_to_expand.version;
				        			expandedPlaylist = expander
				        						.expand(filenames, titles, descriptions, track_types)
				        						.build();			      			
				        		}
			        		}				        	
				        }
			        }			        	
		            // A cancel during expansion discards the result and leaves the current
		            // playlist unchanged.
		            if(expander != null && expander.isCancelled()) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null,playlistId);
		            }			            
		            else {
		            	if(expandedPlaylist != null) {
		            		setStatus(PlaylistStatus.EXPANDED); 
		            		if(expandedPlaylist != null) {
		            			Intent broadcast_intent = new Intent();
		            			broadcast_intent.setAction("com.VelvoRo.CantosdeColeiroMateiro.Audio191875.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		            			broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
		            			setCurrentPlaylist(expandedPlaylist);
		            			broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		            			sendBroadcast(broadcast_intent);
		            		}
		            		// Saving runs after the EXPANDED broadcast, in the same worker call,
		            		// moving the status on to SAVING and then SAVED or ERROR_SAVING.
		            		if(save) {
				            	savePlaylist(expandedPlaylist, filename); 
		            		}
		            	} else {
		            		setStatus(PlaylistStatus.ERROR_EXPANDING);
		    				broadcastError(null, playlistId);
		            	}
		            }
	        	} else {
	        		// There is no current playlist to expand, so the error broadcast carries
	        		// neither filename nor id.
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, null);
	        	}
	        } else if (ACTION_SAVE.equals(action)) {
	        	setStatus(PlaylistStatus.SAVING);
	            final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // Saves the shared current playlist; savePlaylist reports a null playlist as
	            // ERROR_SAVING.
	            savePlaylist(getCurrentPlaylist(), filename);
	        } else if (ACTION_CANCEL.equals(action)) {
	        	// cancellation is handled in onStartCommand
	        }
        }
    }
    
    
    /**
     * Returns a playlist only when it is fresh; otherwise it returns null and the status says why.
     * A cancelled load leaves the status at LOADING. The loader is kept in a field so a
     * cancel request can reach it.
     */
    private Playlist loadPlaylist(String filename, long max_age_millisecs) {
    	Playlist pl = null;
    	
    	loader = new Playlist.PlaylistLoader();
    	if(loader != null) {
	    	
            try
            {
            	// Taken before the load, so the age is measured from when this load started.
            	long now = System.currentTimeMillis();
            	loader.load(this,filename);
            	if(loader.isCancelled() || loader.isFailed()) {
            		if(loader.isFailed()) {
            			setStatus(PlaylistStatus.ERROR_LOADING);
            		}
            	}
            	else {
	            	long age = now - loader.timestamp;
	            	// A maximum of zero or less turns the age check off. With a one-day maximum of
	            	// 86,400,000 ms, a file stamped two hours earlier has age 7,200,000 and is
	            	// fresh; one stamped 25 hours earlier is stale, as is a timestamp later than
	            	// now (negative age).
	            	if (max_age_millisecs <=0 || (age >= 0 && age <= max_age_millisecs)) {
	                	pl = loader.toPlaylist(this);
	    	            setStatus(PlaylistStatus.FRESH);
	    	        }      	
		            else
		            {          
		            	setStatus(PlaylistStatus.STALE);
		            }
	            }
	        }
            catch (FileNotFoundException e) {
            	setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            } 	            
    	}
        
        return pl;
    }

    private void savePlaylist(Playlist pl, String filename)
    {
    	// A null playlist or a null or empty filename is rejected before anything is written.
    	if(pl == null || filename == null || "".equals(filename)) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
    	}
    	else {
    	    setStatus(PlaylistStatus.SAVING);
    	    
    		// Replacing the loader field means a later cancel or onDestroy sees this save task.
    		loader = new Playlist.PlaylistLoader(pl);  // save, e.g. when expanding is finished.
    		if(loader == null) {
    		} else {
    	        try {
    	        	loader.save(this,filename);
    	        	// SAVED is stored before the broadcast, so receivers querying readStatus see
    	        	// it.
    	        	setStatus(PlaylistStatus.SAVED);
    	        	Intent intent = new Intent();
    	        	intent.setAction("com.VelvoRo.CantosdeColeiroMateiro.Audio191875.PlaylistManager.broadcast.PLAYLIST_SAVED");
    	        	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	        	intent.putExtra(EXTRA_FILENAME, filename);
    	        	sendBroadcast(intent);    	    						
    		    } catch (IOException e)
    	        {
    	            e.printStackTrace();
    	            setStatus(PlaylistStatus.ERROR_SAVING);
    	            broadcastError(filename, null);
    	        }
    		}
    	}
    }
    
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError and the NOT_LOADED broadcast read it
        // straight after.
        this.status = status;
    	SharedPreferences prefs = getSharedPreferences(
    			SHARED_PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if(edit != null) {
            	edit.putString(SHARED_PREFS_FILE_STATUS,status.name());
            	// commit writes synchronously, so the stored status is current before the next
            	// step or broadcast.
            	edit.commit();
            }
        }
    }
    
    /**
     * Sends the status most recently set, so callers must call setStatus before this; filename and
     * id are added only when non-null.
     */
    private void broadcastError(String filename, String id) {
    	Intent intent = new Intent();
    	intent.setAction("com.VelvoRo.CantosdeColeiroMateiro.Audio191875.PlaylistManager.broadcast.ERROR");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_STATUS,status.name());
    	if (filename != null) {
    		intent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (id != null) {
    		intent.putExtra(EXTRA_PLAYLIST_ID, id); 
    	}
    	sendBroadcast(intent);
    	
    }
}
