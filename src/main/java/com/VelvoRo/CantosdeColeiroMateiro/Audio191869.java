/*
 * Shows a playlist of audio tracks in a RecyclerView and controls playback through a bound
 * AudioService, while Audio191869_PlaylistManager loads, expands and saves the playlist,
 * AudioCacheService keeps downloads and SetRingtoneService applies sounds. The playlist is either
 * built from resource arrays in onCreate or delivered by manager broadcasts, which
 * PlaylistManagerReceiver syncs into the service and the adapter. Commands leave as startService
 * intents using the service's action strings, and AudioServiceReceiver broadcasts drive the seek
 * bar, buttons, title and blinking time label. Shuffle and repeat modes live in shared
 * preferences. onStart binds and registers receivers; onStop saves, unbinds and unregisters them.
 */
package com.VelvoRo.CantosdeColeiroMateiro;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio191869 extends AndromoActivity
       implements View.OnClickListener, PlaylistAdapter.TrackSelectListener,
           PlaylistAdapter.ContextMenuListener {

    // *********************************************************************
    // Defines
    // *********************************************************************

    // Ringtone types, also used as permission request codes.
    private static final int SET_RINGTONE_RINGTONE = 1;
    /**
     * The three codes 1 to 3 are stored in pendingType and passed as the request code to
     * ActivityCompat.requestPermissions. Both setSoundIfPermitted and onRequestPermissionsResult
     * map them to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. A pendingType
     * of -1 means no request is waiting.
     */
    private static final int SET_RINGTONE_NOTIFICATION_SOUND = 2;
    private static final int SET_RINGTONE_ALARM = 3;

    // Context menu groups.
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * Each context-menu item carries one of these as its group id and the track's playlist index
     * as its item id. onContextItemSelected switches on the group and reads the index back from
     * the item id. onCreateTrackContextMenu adds items for the track info, ringtone, notification,
     * alarm and share groups.
     */
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_PLAY_CACHE = 11;
    private static final int MENU_GROUP_CACHE = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_STREAM = 15;
    private static final int MENU_GROUP_PAUSE_RESUME = 16;
    private static final int MENU_GROUP_STOP_STREAM = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_DELETE = 19;

    // Dialogs.
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the showDialog and onCreateDialog mechanism. DIALOG_GETTING_TRACK_INFO is the
     * progress dialog shown while a lookup runs. When the lookup completes, it is removed and
     * DIALOG_TRACK_INFO is shown.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettings.
     * onActivityResult matches on it before resuming the pending sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // One day.
    private static final long PLAYLIST_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    // *********************************************************************
    // Fields
    // *********************************************************************

    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    private static boolean sFirstRun = true;
    /**
     * Stays -1 until onCreate fills it from AppLabels.getDefaultColor. The share actions pass it
     * to AppLabels.getLabel to build the fallback text when no track text is available.
     */
    int appLabelId = -1;

    /**
     * Hold the ringtone type code (1 to 3) and playlist index of a sound request while a
     * permission prompt or the settings screen is open, so the callbacks know what to set. A value
     * of -1 in either means nothing is pending, and every result or cancel path resets both.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * The list shown in the RecyclerView. It is replaced when the playlist manager broadcasts a
     * loaded or expanded playlist. It is also replaced when the bound service already holds the
     * same playlist; the service's instance is then adopted.
     */
    private Playlist playlist;
    /**
     * Track whose details the progress dialog is fetching. It is saved as a parcelable in
     * onSaveInstanceState, so onPrepareDialog can start the lookup again after the activity is
     * recreated. It is cleared once a result arrives.
     */
    AudioItem pendingTrack;
    /**
     * The lookup started in onPrepareDialog. It is cancelled when the progress dialog is cancelled
     * or the activity is destroyed, and every completion path sets it to null.
     */
    TrackInfoTask infoTask;
    /**
     * A live stream whose uri equals this value skips the network lookup in onPrepareDialog. The
     * value is carried across recreation through the saved state.
     */
    volatile String lastBadUrl;

    /**
     * The track info dialog's contents are kept in fields rather than in the dialog. This lets
     * onPrepareDialog fill the view, and lets onSaveInstanceState save and onCreate restore them,
     * including the description scroll offset.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is not found yet so it
     * survives recreation. The Stopped handling compares it with the no_track string before
     * blanking the title.
     */
    private String statusText;
    /**
     * Each receiver is null while unregistered. onStart creates and registers it once; onStop
     * unregisters it and sets it back to null, so a repeated onStart never registers twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background color last applied to the music controls in onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * When true, the first track is played once both the list and the service are ready.
     * updateList and onServiceConnected each clear it after acting on it, and onCreate starts it
     * as false.
     */
    private boolean reloadPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedInstance;
    /**
     * Set once the service connection reports in. onStop checks it together with serviceStarting
     * to decide whether unbindService is due.
     */
    private boolean serviceBound;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy. Most methods check
     * it for null because clicks and broadcasts can arrive before binding completes.
     */
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Read again from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The refresh menu item, kept so showProgress and hideProgress can swap its action view for a
     * spinner. It is null before the menu is created or when refresh is not offered.
     */
    private MenuItem refreshItem;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable.
     */
    private boolean refreshNeeded;
    /**
     * Records a showProgress call made before refreshItem existed, so onCreateOptionsMenu can show
     * the spinner once the item is there.
     */
    private boolean progressPending;

    /**
     * A single Toast reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    private CacheSyncTask cacheSyncTask;

    /**
     * Tints for the controls. normalColor marks active elements and an enabled shuffle or repeat
     * mode; accentColor marks modes that are off. applyColors overwrites both from the toolbar
     * theme.
     */
    private int normalColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    /**
     * True from the bindService call in onStart until onStop. It keeps onStart from binding a
     * second time while the first bind has not yet connected.
     */
    private boolean serviceStarting = false;

    /**
     * Feature switches, checked both when the context menu is built and again when one of its
     * items is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareMenu = true;

    /**
     * True when the track resource arrays describe a playlist that the manager must expand. It
     * selects loading and saving through the manager instead of building the playlist locally.
     */
    private boolean playlistExpandable;
    private AudioCacheStore cacheStore;

    /**
     * The visibility the next blink tick gives the current time label; every tick flips it.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, whose constructor runs on the main thread, so runnables posted
     * here run there. It moves dialog work out of lookup callbacks.
     */
    private final Handler handler = new Handler();


    /**
     * Display rotation read in onCreate; it stays -1 if no display was returned.
     */
    private int displayRotation = -1;


    // *********************************************************************
    // Inner classes
    // *********************************************************************

    /** Handles playlist manager responses. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        // *****************************************************************
        // Methods from superclass
        // *****************************************************************

        @Override
        public void onReceive (Context context, Intent intent) {

            String status;
            PlaylistStatus statusEnum;

            // The action is compared with each full action string in turn; an action that matches
            // none of them is ignored.
            String action = intent.getAction();

            if ("com.VelvoRo.CantosdeColeiroMateiro.Audio191869.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {

                // Decided before playlist is replaced, so it asks whether the service plays the
                // old list. It is true if the service has no playlist yet or holds one that
                // isSameAs the current one. It is false if no service is bound or the service
                // plays a different list.
                boolean serviceUsesOurPlaylist = true;
                if (audioService == null ||
                    audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().isSameAs(playlist)) {
                    serviceUsesOurPlaylist = false;
                }
                // The modes come from preferences, so the user's current shuffle and repeat
                // choices overwrite whatever the loaded playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio191869_PlaylistManager.getCurrentPlaylist();
                // If the manager holds no current playlist, nothing changes and the old list stays
                // on screen.
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;

                    // Sync service with loaded playlist.
                    syncServicePlaylist(playlist);

                    updateList();
                    updateModeIndicators();

                    // Writes the loaded playlist back through the manager, which also makes it the
                    // manager's current playlist again.
                    persistPlaylist();

                    // Even after syncServicePlaylist, the service is handed the new instance here,
                    // starting from index 0, when it had been playing the old list or nothing.
                    if (serviceUsesOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    /*
                    Update seekbar knowing that the service may have been set
                    up with a different playlist now.
                    */
                    updateSeekBar();

                    // After a reload the pause blink would otherwise be lost, so it restarts when
                    // the service is paused on this playlist.
                    if (audioService != null && isPlayingPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.VelvoRo.CantosdeColeiroMateiro.Audio191869.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {

                /*
                A new playlist needs to be expanded. Show a progress indicator
                and call the PlaylistManager service.
                */
                expandPlaylist();

            } else if ("com.VelvoRo.CantosdeColeiroMateiro.Audio191869.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                // Same handover as in the loaded case, but without persistPlaylist, because
                // expandPlaylist already asks the manager to save after expanding.
                boolean serviceUsesOurPlaylist = true;
                if (audioService == null ||
                    audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().isSameAs(playlist)) {
                    serviceUsesOurPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio191869_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;

                    // Sync service with loaded playlist.
                    syncServicePlaylist(playlist);

                    updateList();
                    updateModeIndicators();

                    if (serviceUsesOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Runs whether or not a playlist came back, so the refresh spinner started by
                // expandPlaylist always stops on this broadcast.
                hideProgress();

            } else if ("com.VelvoRo.CantosdeColeiroMateiro.Audio191869.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {


            } else if ("com.VelvoRo.CantosdeColeiroMateiro.Audio191869.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {

                // The status extra is a PlaylistStatus name, and a missing extra leaves the
                // spinner as it is. Only ERROR_EXPANDING is acted on, which ends the spinner of a
                // failed expansion.
                status = intent.getStringExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.STATUS");

                if (status != null) {
                    statusEnum = PlaylistStatus.valueOf(status);

                    switch (statusEnum) {

                    case ERROR_EXPANDING:

                        hideProgress();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts. Both
     * branches are empty, so these results cause no change on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        // *****************************************************************
        // Methods from superclass
        // *****************************************************************

        @Override
        public void onReceive (Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.VelvoRo.CantosdeColeiroMateiro.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.VelvoRo.CantosdeColeiroMateiro.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /** Receiver for AudioCacheService broadcasts; it takes no action. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        // *****************************************************************
        // Methods from superclass
        // *****************************************************************

        @Override
        public void onReceive (Context context, Intent intent) {
        }
    }

    /** Responds to broadcasts from the AudioService. */
    public class AudioServiceReceiver extends BroadcastReceiver {

        // *****************************************************************
        // Methods from superclass
        // *****************************************************************

        @Override
        public void onReceive (Context context, Intent intent) {

            String state;
            AudioService.PlaybackState stateEnum;
            String nowPlayingText;
            int seekPosition;
            String errorMessage;

            String action = intent.getAction();

            // Broadcasts about another playlist, or any that arrive before the service is bound,
            // are dropped. This screen therefore only reflects playback of its own list.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.VelvoRo.CantosdeColeiroMateiro.broadcast.STATE_CHANGED".equals(action)) {

                state = intent.getStringExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.STATE");
                // The STATE extra holds a PlaybackState name.
                stateEnum = AudioService.PlaybackState.valueOf(state);

                switch (stateEnum) {

                // Preparing shows the service's now-playing text, switches to the pause button,
                // stops the blink, and rewinds the bar and time label to zero for the new track.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updateControls(true);

                    stopBlinking();

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;

                // Playing lets updateSeekBar read the duration and start the once-a-second poll in
                // seekRunnable.
                case Playing:
                    updateSeekBar();
                    updateControls(true);

                    stopBlinking();
                    break;

                // Paused shows the play button and blinks the current time label until playback
                // resumes or stops.
                case Paused:
                    updateControls(false);
                    startBlinking();
                    break;

                case Stopped:
                    resetSeekBar();

                    updateControls(false);

                    stopBlinking();

                    // On Stopped the title is blanked unless statusText is null or already shows
                    // no_track, so the no_track message stays readable. Example: a title of "Song
                    // A" becomes empty, while a title equal to no_track stays.
                    if (statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                default:
                    break;
                }

                // Rows are redrawn on every state change so the adapter can bind each row against
                // the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.VelvoRo.CantosdeColeiroMateiro.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    // The position is in the same units as the bar's maximum, which updateSeekBar
                    // takes from getDuration. A missing extra shows 0.
                    seekPosition = intent.getIntExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }

            } else if ("com.VelvoRo.CantosdeColeiroMateiro.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                nowPlayingText = intent.getStringExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes no_track. Non-empty text is blanked while the
                // service is stopped and the title is not already no_track, which matches the
                // Stopped handling above.
                if (nowPlayingText == null ||
                    nowPlayingText.length() == 0) {

                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);

            } else if ("com.VelvoRo.CantosdeColeiroMateiro.broadcast.TRACK_CHANGED".equals(action)) {

                /*
                We don't need to do much here but many of the other events
                are sent as well when the track changes.
                */

            } else if ("com.VelvoRo.CantosdeColeiroMateiro.broadcast.ERROR".equals(action)) {

                errorMessage = intent.getStringExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.ERROR_MESSAGE");

                // A null message leaves the current title unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /** Brings the cache states of the playlist's tracks up to date. */
    final class CacheSyncTask extends AsyncTask {

        // *****************************************************************
        // Defines
        // *****************************************************************

        Audio191869 activity;

        // *****************************************************************
        // Methods from superclass
        // *****************************************************************

        @Override
        protected final Object doInBackground (Object[] params) {

            // Reconciles every track's cache record with the files on disk and, when the audio
            // service is bound, with its playback state. The Boolean result tells onPostExecute
            // whether any record changed and the list should redraw.
            AudioItem trackItem;
            boolean hasChanged = false;
            int trackCount;
            int playlistTrackIndex;
            boolean playingPlaylist;

            // Without a playlist or a bound cache service nothing can be compared, so the result
            // is false and no redraw follows.
            if (activity.playlist == null ||
                activity.cacheService == null) {

                return new Boolean(false);
            }

            // A record flagged downloaded is treated as stale when caching is off or its file is
            // missing, so turning caching off clears every downloaded flag.
            boolean cachingEnabled =
                CacheSettings.isCachingEnabled();

            boolean resumeDownloads =
                CacheSettings.isAutoDownloadEnabled();

            if (activity.audioService != null) {

                // When the service plays some other list, each track is compared against
                // AudioItem.empty() rather than a real current item.
                playingPlaylist =
                    activity.playlist.isSameAs(activity.audioService.getPlaylist());

                AudioItem currentTrack = playingPlaylist
                    ? activity.audioService.getCurrentItem() : AudioItem.empty();

                String trackFile = null;
                CacheItem trackCache;
                boolean isCurrentTrack;

                trackCount = activity.playlist.size();

                for (playlistTrackIndex=0; playlistTrackIndex<trackCount; ++playlistTrackIndex) {

                    // Checked once per track, so a cancel from onStop ends the walk early instead
                    // of after the whole list.
                    if (isCancelled()) {
                        break;
                    }

                    trackItem = activity.playlist.getItem(playlistTrackIndex);
                    if (trackItem == null) {
                        continue;
                    }

                    trackFile = trackItem.uri;
                    isCurrentTrack = trackItem.isSameTrack(currentTrack);

                    if (activity.cacheService.hasItem(trackFile)) {

                        trackCache = activity.cacheService.getItem(trackFile);
                        // Example: a record marked downloaded whose file was deleted from the
                        // cache folder is marked not downloaded, and its row redraws.
                        if (trackCache.downloaded &&
                            !(cachingEnabled && activity.cacheFileExists(trackFile))) {
                            activity.cacheService.setDownloaded(trackFile, false);
                            hasChanged = true;
                        }

                        CacheItem.CacheState state = trackCache.state;

                        // With auto-download on, a QUEUED record restarts its download if the item
                        // is downloadable and not live. Otherwise, a PLAYING or STREAMING record
                        // for any track that is not the service's current one in this list is set
                        // back to STOPPED.
                        if (resumeDownloads &&
                            state == CacheItem.CacheState.QUEUED) {

                            if (trackItem.isDownloadable() && !trackItem.source.isLive()) {
                                activity.cacheService.download(trackItem.uri,
                                    false, false);
                            }
                        } else {
                            if (state == CacheItem.CacheState.PLAYING ||
                                state == CacheItem.CacheState.STREAMING) {

                                if (!playingPlaylist ||
                                    !isCurrentTrack) {

                                    activity.cacheService.setStatus(trackFile,
                                        CacheItem.CacheState.STOPPED);
                                    hasChanged = true;
                                }
                            }
                        }
                    }

                    // The service's current track takes its state from the service: STREAMING or
                    // PLAYING while it plays, PAUSED while paused. Any other service state leaves
                    // the record alone. Each of these writes counts as a change, even when the
                    // state was already the same.
                    if (playingPlaylist &&
                        isCurrentTrack) {

                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.cacheService.setStatus(trackFile,
                                    CacheItem.CacheState.STREAMING);
                                hasChanged = true;
                            } else {
                                activity.cacheService.setStatus(trackFile,
                                    CacheItem.CacheState.PLAYING);
                                hasChanged = true;
                            }
                        } else if (activity.audioService.isPaused()) {
                            activity.cacheService.setStatus(trackFile,
                                CacheItem.CacheState.PAUSED);
                            hasChanged = true;
                        }
                    }
                }
            } else {
                // Without a bound audio service, only the stale download flags are cleared.
                trackCount = activity.playlist.size();

                for (playlistTrackIndex=0; playlistTrackIndex<trackCount; ++playlistTrackIndex) {

                    if (isCancelled()) {
                        break;
                    }

                    trackItem = activity.playlist.getItem(playlistTrackIndex);
                    if (trackItem == null) {
                        continue;
                    }

                    String trackFile = trackItem.uri;

                    if (activity.cacheService.hasItem(trackFile) &&
                        activity.cacheService.getItem(trackFile).downloaded &&
                        !(cachingEnabled && activity.cacheFileExists(trackFile))) {

                        activity.cacheService.setDownloaded(trackFile, false);
                        hasChanged = true;
                    }
                }
            }

            return new Boolean(hasChanged);
        }

        // *************************************************************
        // Methods from superclass
        // *************************************************************

        @Override
        protected final void onCancelled () {

        }

        @Override
        protected final void onPostExecute (Object result) {

            // Redraws only if the walk was not cancelled, something changed, and the list view
            // still exists.
            Boolean hasChangedResult = (Boolean)result;

            if (!isCancelled() && hasChangedResult && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection () {

        @Override
        public final void onServiceConnected (ComponentName className, final IBinder service) {

            // The binder carries a reference to the service object itself, so the calls below go
            // straight to it.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();

            serviceBound = true;

            // Once bound, the seek bar and buttons reflect the service's state, and the time label
            // resumes blinking if playback is paused.
            updateSeekBar();

            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Three cases. A service with no playlist or an empty one is given this list, without
            // autoplay. A service already holding the same list has its instance adopted here and
            // in the adapter, so both share the current index and player state. A service playing
            // a different list is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null ||
                    servicePlaylist.size() == 0) {

                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                } else if (playlist.isSameAs(servicePlaylist)) {

                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A pending reload plays the first track once the service is ready.
                if (reloadPending) {
                    playTrack(0);
                    reloadPending = false;
                }
            }

            updateModeIndicators();
        }

        // Only the flag is cleared; audioService keeps its last value until onDestroy.
        @Override
        public final void onServiceDisconnected (ComponentName className) {

            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection () {

        @Override
        public final void onServiceConnected (ComponentName className, final IBinder service) {

            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;

            // Points the cache service at the record file for this screen.
            cacheService.switchCache("Audio191869_cache.dat");
        }

        @Override
        public final void onServiceDisconnected (ComponentName className) {
            // Clears the bound flag and cacheStore; cacheService itself keeps its last value.
            cacheBound = false;
            cacheStore = null;
        }
    };

    // Toggles the current time label while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        // Each tick flips the label between visible and invisible; stopBlinking makes it visible
        // again.
        @Override
        public final void run () {

            if (currentTimeView == null) {
                return;
            }

            if (blinkOn) {
                currentTimeView.setVisibility(View.VISIBLE);

            } else {
                currentTimeView.setVisibility(View.INVISIBLE);
            }

            blinkOn = !blinkOn;
        }
    });

    /**
     * Polls the service position once a second and reposts itself only while isPlaying is true, so
     * the polling ends by itself on pause or stop. updateSeekBar posts the first run.
     */
    private Runnable seekRunnable = new Runnable() {

        @Override
        public final void run() {

            int seekPosition;

            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            seekPosition = audioService.getPosition();
            // A position of -1 means the service has none. The bar still receives -1, but the
            // label shows 0:00.
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                setCurrentTime(TimeFormatter.format(seekPosition));

            } else {
                seekBar.setProgress(seekPosition);
                setCurrentTime("0:00");
            }

            boolean playing = audioService.isPlaying();
            if (playing) {
                seekBar.postDelayed(seekRunnable, 1000L);
            }
        }
    };


    // *********************************************************************
    // Local functions
    // *********************************************************************

    private String getNowPlayingText (AudioItem item) {

        String nowPlayingText;

        // Builds the share text. E.g. title "Song", artist "A", year "C" gives "Song (A, C)".
        // An empty title falls back to the uri with no credits, and a remote item with a title
        // also gets its uri appended. The result is always wrapped in the listening_to string.
        if (item != null) {

            nowPlayingText = item.title;
            if (nowPlayingText == null ||
                nowPlayingText.length() <= 0) {
                nowPlayingText = item.uri;
                if (nowPlayingText == null ||
                    nowPlayingText.length() <= 0) {
                    nowPlayingText = "";
                }

            } else {
                String artistName = item.artist;
                boolean haveArtistName = false;
                if (artistName != null && artistName.length() > 0) {
                    haveArtistName = true;
                }

                String albumName = item.album;
                boolean haveAlbumName = false;
                if (albumName != null && albumName.length() > 0) {
                    haveAlbumName = true;
                }

                String yearText = item.year;
                boolean haveYearText = false;
                if (yearText != null && yearText.length() > 0) {
                    haveYearText = true;
                }


                // Credits keep the order artist, album, year and skip blank ones.
                if (haveArtistName ||
                    haveAlbumName ||
                    haveYearText) {

                    nowPlayingText += " (";
                    if (haveArtistName) {
                        nowPlayingText += artistName;

                        if (haveAlbumName) {
                            nowPlayingText += ", " + albumName;
                        }

                        if (haveYearText) {
                            nowPlayingText += ", " + yearText;
                        }
                    } else {
                        // Example without an artist: album "B" and year "C" give "Song (B, C)",
                        // and a year alone gives "Song (C)".
                        if (haveAlbumName) {
                            nowPlayingText += albumName;
                            if (haveYearText) {
                                nowPlayingText += ", " + yearText;
                            }
                        } else {
                            if (haveYearText) {
                                nowPlayingText += yearText;
                            }
                        }
                    }

                    nowPlayingText += ")";
                }

                if (item.isStream()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            }
        } else {
            nowPlayingText = "";
        }

        return getString(R.string.listening_to, nowPlayingText);
    }


    private final boolean hasTelephony () {

        // A missing TelephonyManager counts as having telephony; only a phone type of
        // PHONE_TYPE_NONE returns false. The ringtone menu entry and setRingtone both depend on
        // this result.
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }

        return false;
    }

    private boolean canWriteSettings () {

        // Below API 23 there is no runtime write-settings grant, so the check passes. From API 23
        // on, Settings.System.canWrite decides.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        return Settings.System.canWrite(this);
    }

    private void requestWriteSettings (int ringtoneType, int itemIndex) {

        // The request is stored before asking, so onActivityResult can resume it when the user
        // returns from the settings screen.
        pendingType = ringtoneType;
        pendingIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {

                @Override
                public final void onClick (DialogInterface dialog, int buttonId) {

                    switch (buttonId) {

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent =
                            new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen opens for this app's own package and reports back
                        // under REQUEST_WRITE_SETTINGS.
                        intent.setData(Uri.parse("package:com.VelvoRo.CantosdeColeiroMateiro"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    // showConfirmDialog wires the Cancel button to this same listener, so a Cancel
                    // press lands here and drops the pending request, just as a back-key cancel
                    // does below.
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel (DialogInterface cancelled) {
                    pendingType = -1;
                    pendingIndex = -1;
                }
            });
    }

    private void setSoundIfPermitted (int type,int pendingIndex) {

        pendingType = type;
        // The parameter shadows the field, so the field is written through this.
        this.pendingIndex = pendingIndex;

        // Callers have already passed the write-settings check; storage permission comes next.
        // Without it, a rationale dialog or the system prompt asks, and onRequestPermissionsResult
        // finishes the job. With it, the sound is set at once.
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public final void onClick (DialogInterface dialog, int buttonId) {

                            switch (buttonId) {

                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending ringtone type, so
                                // onRequestPermissionsResult can map it back to a RingtoneManager
                                // type.
                                ActivityCompat.requestPermissions(Audio191869.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio191869.this.pendingType);
                                break;

                            default:
                                Audio191869.this.pendingType = -1;
                                Audio191869.this.pendingIndex = -1;
                                break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel (DialogInterface cancelled) {

                            Audio191869.this.pendingType = -1;
                            Audio191869.this.pendingIndex = -1;
                        }
                    });

            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }

        } else {

            // Maps the codes to RingtoneManager types; for example, 2 becomes TYPE_NOTIFICATION.
            // Any other code sets nothing.
            switch (type) {

            case SET_RINGTONE_RINGTONE:
                setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case SET_RINGTONE_NOTIFICATION_SOUND:
                setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case SET_RINGTONE_ALARM:
                setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }

            // Permission was already granted, so nothing is pending any more.
            pendingType = -1;
            this.pendingIndex = -1;
        }
    }

    private void loadPlaylist (long maxAge) {

        // Asks the manager to load the saved playlist file, passing maxAge as the age limit. The
        // answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED,
        // and the latter triggers expandPlaylist. onCreate passes 0 while track info is being
        // restored and one day otherwise.
        Intent intent =
            new Intent("com.VelvoRo.CantosdeColeiroMateiro.Audio191869.PlaylistManager.action.LOAD", null,
                this, Audio191869_PlaylistManager.class);

        intent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.FILENAME",
            "Audio191869_playlist.json");

        intent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    private void fillTrackInfo (AudioItem item, DownloadResult status) {

        // Null and DownloadResult.empty(), compared by reference, both mean no stream data.
        if (status != null && status != DownloadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            // Example: item title "Radio" with stream title "Live" gives "Radio", two line
            // separators, then "Live".
            if (status.getStreamTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + status.getStreamTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // Builds five lines: online or offline depending on a non-zero status, then current
            // and unique listeners, peak listeners, maximum listeners, and bitrate.
            trackInfoShoutcast = new StringBuilder()
                .append(status.status != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline))
                .append(lineSeparator)
                .append(getString(R.string.metadata_current_listeners,
                    status.currentListeners, status.uniqueListeners))
                .append(lineSeparator)
                .append(getString(R.string.metadata_peak_listeners,
                    status.peakListeners))
                .append(lineSeparator)
                .append(getString(R.string.metadata_max_listeners,
                    status.maxListeners))
                .append(lineSeparator)
                .append(getString(R.string.metadata_bitrate,
                    status.bitrate))
                .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are blank on this path, so onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from the lookup callback. It clears the task and pending track at once, then posts
     * the dialog swap to the handler so it runs on the main thread after the callback returns.
     */
    private void showTrackInfo (final AudioItem item, final DownloadResult status) {

        infoTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog makes the activity forget the progress dialog, so the next
                    // lookup gets a fresh one from onCreateDialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, status);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    private boolean cacheFileExists (String uri) {

        // False without a bound cache service or with a null or empty uri. Otherwise, the file at
        // the service's path for the uri must exist.
        return cacheService != null && uri != null && uri.length() > 0 &&
            new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Prepares newPlaylist to replace the service's list without losing the track the service is
     * on, copies over the service's player state, then hands the list to the service starting at
     * index 0.
     */
    private void syncServicePlaylist (Playlist newPlaylist) {

        if (audioService == null || newPlaylist == null) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.reset();

            // When the service list does not match the current playlist field, the index is
            // carried over only if the service list isSameAs newPlaylist; otherwise the method
            // returns and the service keeps its own list. When it does match, the index search is
            // skipped.
            if (!servicePlaylist.matches(playlist)) {
                if (!servicePlaylist.isSameAs(newPlaylist)) {
                    // Playlists are different.
                    return;
                }

                int currentIndex = servicePlaylist.getCurrentIndex();

                // Keep the track that the service is playing now, even if its index has changed.
                if (currentIndex == -1 ||
                    !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex),
                        audioService.getCurrentItem())) {

                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null) {
                        // Example: the current track sat at index 3 and the reloaded list holds it
                        // at 5. indexOf by item finds 5, and a lookup by uri is the fallback when
                        // the item itself is not found.
                        currentIndex = newPlaylist.indexOf(currentTrack);

                        if (currentIndex == -1) {
                            currentIndex = newPlaylist.indexOf(currentTrack.uri);
                        }
                    } else {
                        currentIndex = -1;
                    }
                }

                // An index that is still -1 or out of range leaves the new list's current index
                // unchanged.
                if (newPlaylist.isValidIndex(currentIndex)) {
                    newPlaylist.setCurrentIndex(currentIndex);
                }
            }

            // The new list takes over the service's player state before it is handed to the
            // service.
            newPlaylist.playerState = audioService.getState();
        }

        // Set the new playlist in the service.
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    private void setCurrentTime (String time) {

        // Looked up lazily; the field stays null until the inflated controls contain the view.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime (String time) {

        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setTrackTitle (String title) {

        // Recorded before the view lookup, so the text is saved even when the view is missing.
        statusText = title;

        // onStop and playTrack set this field to null, so the view is found again here.
        // updateSeekBar also treats a null field as its cue to refresh the title from the service.
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the track is not live, and for ringtones that the device has telephony; each failure shows a
     * long toast. type here is a RingtoneManager type, not a 1 to 3 code.
     */
    private void setRingtone (int index, int type) {

        AudioItem audioItem;
        Intent intent;

        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist.isValidIndex(index)) {
            audioItem = playlist.getItem(index);
        } else {
            audioItem = null;
        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.source.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                getTypeName(type)), Toast.LENGTH_LONG).show();

        } else {

            if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();

            } else {
                // The item, the playlist's folder and the RingtoneManager type travel as extras.
                // SetRingtoneService does the work and reports back by broadcast.
                intent = new Intent(this, SetRingtoneService.class);

                intent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.SetRingtoneService.AUDIO_FOLDER",
                    playlist.folder);
                intent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.SetRingtoneService.RINGTONE_TYPE", type);

                startService(intent);
            }
        }
    }

    private String getTypeName(int type) {

        String name;

        // Only the three RingtoneManager types used here have names; any other value throws
        // IllegalArgumentException.
        switch (type) {

        case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound);
            break;

        case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    private boolean isPlayingPlaylist () {

        // True only while the service is bound, a playlist exists, and the service's playlist
        // isSameAs it. Most UI updates are gated on this check.
        if (audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist())) {
            return true;
        }

        return false;
    }


    // *********************************************************************
    // Local functions
    // *********************************************************************

    private void showConfirmDialog (String message,
        DialogInterface.OnClickListener okClickListener,
        DialogInterface.OnCancelListener cancelListener) {

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        // OK and Cancel share one listener, so callers switch on the button id. Dismissing with
        // back goes to cancelListener instead.
        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, okClickListener)
            .setNegativeButton(android.R.string.cancel, okClickListener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    private void showToast (String message) {

        // Null or empty messages show nothing.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void updateControls (boolean playing) {

        // Example: playing is true but the service plays another list, so the play button stays
        // visible and pause stays hidden.
        boolean playerAvailable = false;
        if (playing && isPlayingPlaylist()) {
            playerAvailable = true;
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playerAvailable) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playerAvailable) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void applyColors (int defaultColor) {

        int toolbarTheme;

        // -1 asks for the toolbar theme's text color. If the theme attribute resolves to 0,
        // normalColor keeps its previous value.
        if (defaultColor == -1) {
            toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                normalColor = ThemeUtils.getTextColor(ThemeUtils.getThemeContext(this, toolbarTheme));
            }

        } else {
            normalColor = defaultColor;
        }
        // accentColor starts equal to normalColor and becomes the theme's inactive shade of it
        // when a toolbar theme exists.
        accentColor = normalColor;
        toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeContext(this, toolbarTheme),
                normalColor);
        }
        // Transport icons and time labels take normalColor, while the shuffle and repeat icons
        // start with accentColor until the mode indicators retint them.
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(normalColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(normalColor);
        }

        ImageView prevImage = (ImageView)findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView)findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(normalColor);
        }
    }

    private void updateList() {

        SharedPreferences prefs;
        int listIndex;
        boolean serviceUsesPlaylist;

        if (recyclerView != null) {
            // The adapter is created once, with this activity as both track-select and
            // context-menu listener. Later calls only swap the playlist into it.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio191869));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Restores the scroll position stored by savePosition under listIndex, defaulting
                // to the top.
                listIndex = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (reloadPending && playlist != null && audioService != null) {
                serviceUsesPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // A pending reload starts track 0 only if the service is stopped, or paused on a
                // different list, so playback already running is not interrupted. The flag is
                // cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !serviceUsesPlaylist)) {
                    playTrack(0);
                }
                reloadPending = false;
            }
        }
    }

    private void updateShuffleIndicator(Playlist.PlaylistMode shuffleMode) {

        ImageButton shuffleIndicator =
            (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator == null) {
            return;
        }

        // SHUFFLE is tinted normalColor to show it is on. SEQUENTIAL and any other mode reset the
        // icon and use accentColor.
        switch (shuffleMode) {

        case SEQUENTIAL:
            shuffleIndicator.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            break;

        case SHUFFLE:
            shuffleIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
            break;

        default:
            shuffleIndicator.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            break;
        }
    }

    private void updateModeIndicators() {

        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private Playlist.PlaylistMode getShuffleMode() {

        SharedPreferences prefs;
        Playlist.PlaylistMode shuffleMode = null;

        // The stored name wins, defaulting to SEQUENTIAL. The fallbacks below apply only if no
        // preferences object is returned.
        prefs = getSharedPreferences("com.VelvoRo.CantosdeColeiroMateiro.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE",
                Playlist.PlaylistMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.playlistMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getPlaylistMode();
            } else {
                shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void setShuffleMode(Playlist.PlaylistMode shuffleMode, String message) {

        Playlist servicePlaylist;

        // Store shuffle mode.
        if (playlist != null) {
            playlist.playlistMode = shuffleMode;

            // Choosing SHUFFLE reorders the local list at once.
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = shuffleMode;

            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
                // The service's list is shuffled on its own only when there is no local list or
                // sharesTracksWith reports no shared tracks with it.
                if (playlist == null ||
                    !servicePlaylist.sharesTracksWith(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update the shuffle indicator. This is for the case when the user presses the shuffle
        // button. The menu item is updated in onPrepareOptionsMenu.
        updateShuffleIndicator(shuffleMode);

        // Store shuffle mode.
        SharedPreferences prefs =
            getSharedPreferences("com.VelvoRo.CantosdeColeiroMateiro.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // Stores the mode that getShuffleMode and onPrepareOptionsMenu read back.
                editor.commit();
            }
        }

        if (message != null &&
            message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

        ImageView repeatIndicator =
            (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIndicator == null) {
            return;
        }

        // OFF shows the repeat icon in accentColor. ONE_TRACK switches to the repeat-one icon and
        // ALL_TRACKS keeps the repeat icon, both tinted normalColor to show the mode is on.
        switch (repeatMode) {

        case OFF:
            repeatIndicator.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            break;

        case ONE_TRACK:
            repeatIndicator.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_repeat_one_black_24dp));
            repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
            break;

        case ALL_TRACKS:
            repeatIndicator.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_repeat_black_24dp));

            repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this,
                R.attr.colorPrimary));
            repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
            break;

        default:
            repeatIndicator.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            break;
        }
    }

    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs;
        String repeatModeName;

        // Same lookup as getShuffleMode, with OFF as the default stored name.
        prefs = getSharedPreferences("com.VelvoRo.CantosdeColeiroMateiro.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            repeatModeName = prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        // Unlike shuffle, the service gets the mode through setRepeatMode rather than by an edit
        // of its playlist.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update the repeat indicator. This is for the case when the user presses the repeat
        // button. The menu item is updated in onPrepareOptionsMenu.
        updateRepeatIndicator(repeatMode);

        // Store the repeat mode.
        SharedPreferences prefs =
            getSharedPreferences("com.VelvoRo.CantosdeColeiroMateiro.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null &&
            message.length() > 0) {
            showToast(message);
        }
    }

    private void playTrack (int index) {

        AudioItem audioItem;
        Intent intent;

        if (playlist != null) {
            // The local cursor moves first, so the adapter and a later savePosition see the chosen
            // track.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }
        // An index the adapter has no item for stops here, after the cursor has already moved.
        if (audioItem == null) {
            return;
        }

        // Without a bound service nothing is played. Otherwise, the service takes this list
        // without autoplay, and a play intent names the index.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());

            intent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the view field makes the next updateSeekBar refresh the title from the
            // service.
            trackTitleView = null;
            // If the service is not yet bound, the same intent is used to bind, and updateSeekBar
            // then runs from onServiceConnected.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void savePosition() {

        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        int firstVisiblePosition;
        int listIndex;

        if (layoutManager == null) {
            return;
        }

        // Stores the first completely visible row, or 0 when no row is fully visible, together
        // with the playlist's player state name and current index.
        firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        listIndex = 0;

        if (firstVisiblePosition != RecyclerView.NO_POSITION) {
            listIndex = firstVisiblePosition;
        }

        prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            editor = prefs.edit();

            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private void expandPlaylist() {

        Intent intent = new Intent("com.VelvoRo.CantosdeColeiroMateiro.Audio191869.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio191869_PlaylistManager.class);

        // The manager is given a placeholder playlist carrying the key, the modes and this class
        // name; the track resource ids travel in the intent.
        Playlist.PlaylistExpander playlistBuilder =
            new Playlist.PlaylistExpander(this);

        playlistBuilder.playlistKey = "Audio191869/playlist_665620_495624_191869";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.playlistMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.className = getClass().getName();

        Audio191869_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio191869_track_files);
        intent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio191869_track_titles);
        intent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio191869_track_descriptions);
        intent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio191869_track_types);
        intent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.FILENAME",
            "Audio191869_playlist.json");
        // Asks the manager to save after expanding, so the PLAYLIST_EXPANDED handling needs no
        // persistPlaylist.
        intent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives, or until
        // onStop hides it.
        showProgress();
    }

    private boolean isDifferentFromLast (String info) {

        // A null uri returns false, so such a stream is shown with an empty status instead of
        // being looked up.
        return info != null &&
            !info.equals(lastBadUrl);
    }

    private void showProgress () {

        // Without the menu item yet, the request is remembered, and onCreateOptionsMenu replays
        // it.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem,
                R.layout.actionbar_indeterminate_progress);

            progressPending = false;

        } else {
            progressPending = true;
        }
    }

    private void hideProgress () {

        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }

        // Also drops a remembered request, so a later menu creation shows no spinner.
        progressPending = false;
    }

    private void startBlinking () {

        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking () {

        // The timer stops even while the label view is not found yet; left running, its ticks
        // would blink the label once a later update finds it.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar () {

        // Found again here because onStop sets seekBar to null.
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void updateSeekBar() {

        int seekPosition;
        int seekTotal;
        boolean playing;

        // Always looked up fresh, since onStop drops the cached view.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }

        // The bar is disabled when no service is bound or the service plays another list, so a
        // drag cannot seek a track from a different list.
        if (audioService == null || !isPlayingPlaylist()) {
            seekBar.setEnabled(false);
            return;
        }

        seekBar.setEnabled(true);
        // Before the service is prepared there is no duration, so only the bar is reset. Once
        // prepared, the maximum is set to the duration and both time labels are filled, with -1
        // shown as 0:00.
        if (audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());

            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            seekPosition = audioService.getPosition();
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                setCurrentTime(TimeFormatter.format(seekPosition));

            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            seekTotal = audioService.getDuration();
            if (seekTotal != -1) {
                setTotalTime(TimeFormatter.format(seekTotal));

            } else {
                setTotalTime("0:00");
            }

            playing = audioService.isPlaying();
            // Starts the once-a-second poll in seekRunnable.
            if (playing) {
                seekBar.postDelayed(seekRunnable, 1000L);
            }
        } else {
            seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener () {

            @Override
            public final void onProgressChanged (SeekBar seekBar, int progress,
                boolean fromUser) {

                // Only user drags seek, and only while the service plays this list. The label
                // still follows the thumb while the service is bound.
                if (fromUser) {
                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }
            }

            @Override
            public final void onStartTrackingTouch (SeekBar seekBar) {

            }

            @Override
            public final void onStopTrackingTouch (SeekBar seekBar) {

            }
        });

        // The buttons end up matching the service's playing state.
        updateControls(audioService.isPlaying());
    }

    private void persistPlaylist () {

        Intent intent = new Intent("com.VelvoRo.CantosdeColeiroMateiro.Audio191869.PlaylistManager.action.SAVE", null,
            this, Audio191869_PlaylistManager.class);
        intent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.FILENAME",
            "Audio191869_playlist.json");
        // The manager saves whatever is its current playlist, so this one is set first.
        Audio191869_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // *********************************************************************
    // TrackSelectListener
    // *********************************************************************

    @Override
    public final void onItemClick (int index) {

        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (index >= 0) {
            playTrack(index);
        }
    }

    // *********************************************************************
    // ContextMenuListener
    // *********************************************************************

    @Override
    public final void onCreateTrackContextMenu (ContextMenu contextMenu, int itemIndex) {

        AudioItem item;

        if (playlist != null && playlist.isValidIndex(itemIndex)) {

            item = playlist.getItem(itemIndex);

            if (item != null) {
                // With an item, its title heads the menu and the info entry is added. Otherwise a
                // generic header is used and no info entry is added.
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(MENU_GROUP_TRACK_INFO, itemIndex, Menu.NONE,
                    R.string.audio_context_menu_track_info);

            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony.
            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(MENU_GROUP_RINGTONE, itemIndex, Menu.NONE,
                    R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                contextMenu.add(MENU_GROUP_NOTIFICATION_SOUND, itemIndex, Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                contextMenu.add(MENU_GROUP_ALARM_SOUND, itemIndex, Menu.NONE,
                    R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                contextMenu.add(MENU_GROUP_SHARE, itemIndex, Menu.NONE,
                    R.string.audio_context_menu_share);
            }
        }
    }

    // *********************************************************************
    // Methods from superclass
    // *********************************************************************

    @Override
    public void onBackPressed () {

        super.onBackPressed();
    }

    @Override
    protected String getActivityTypeForAnalytics () {

        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray () {

        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected boolean getHandleCustomWindowColor () {

        return false;
    }

    @Override
    protected boolean isDetailActivity () {

        return false;
    }

    @Override
    protected boolean isParentReachable () {

        // navigationHelper is static, so all instances share it.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled () {

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
        Intent data) {

        if (requestCode == REQUEST_WRITE_SETTINGS) {
            // Back from the settings screen: if writing is now allowed and a request is waiting,
            // it continues to the storage-permission step. Otherwise the request is dropped.
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    setSoundIfPermitted(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick (View view) {

        Intent intent;
        int trackIndex;

        if (view == null) {
            return;
        }

        int viewId = view.getId();

        // Play hands the list to the service and starts the playlist's current track, or index 0
        // when there is no playlist, with player type 0.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());

                trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }

                intent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.PLAYER_TYPE", 0);
                startService(intent);
            }

        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this,
                    audioService.getClass());

                startService(intent);
            }

        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass());

                startService(intent);
            }

        } else if (viewId == R.id.prev) {
            // Prev and next go through the service when it plays this list. Otherwise only the
            // local cursor moves and the rows redraw, without starting playback.
            if (isPlayingPlaylist()) {
                intent = new Intent(audioService.getPrevAction(), null, this,
                    audioService.getClass());

                startService(intent);

            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }

        } else if (viewId == R.id.next) {
            if (isPlayingPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this,
                    audioService.getClass());

                startService(intent);

            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }

        } else if (viewId == R.id.indicator_shuffle) {

            // Toggles between SEQUENTIAL and SHUFFLE and shows a toast.
            Playlist.PlaylistMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL) {
                shuffleMode = Playlist.PlaylistMode.SHUFFLE;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
            } else {
                shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
            }

        } else if (viewId == R.id.indicator_repeat) {

            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
            switch (repeatMode) {

            case OFF:
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                break;

            case ALL_TRACKS:
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                break;

            default:
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected (MenuItem menuItem) {

        boolean handled;
        Intent intent;
        AudioItem audioItem;

        // The item id carries the track index set in onCreateTrackContextMenu.
        int itemIndex = menuItem.getItemId();

        // An id of -1 is not a track item, so it goes to the superclass.
        if (itemIndex != -1) {

            int groupId = menuItem.getGroupId();

            handled = true;

            switch (groupId) {

            case MENU_GROUP_TRACK_INFO:

                if (playlist != null) {
                    audioItem = playlist.getItem(itemIndex);

                    if (audioItem != null) {
                        pendingTrack = audioItem;

                        // The lookup itself starts in onPrepareDialog, which reads pendingTrack.
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case MENU_GROUP_RINGTONE:

                if (ringtoneEnabled) {
                    // Each sound type first needs write-settings permission. If granted, it moves
                    // on to the storage-permission check; if not, the settings screen is requested
                    // with the type and index remembered.
                    if (canWriteSettings()) {
                        setSoundIfPermitted(SET_RINGTONE_RINGTONE, itemIndex);
                    } else {
                        requestWriteSettings(SET_RINGTONE_RINGTONE, itemIndex);
                    }
                }
                break;

            case MENU_GROUP_NOTIFICATION_SOUND:

                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundIfPermitted(SET_RINGTONE_NOTIFICATION_SOUND, itemIndex);
                    } else {
                        requestWriteSettings(SET_RINGTONE_NOTIFICATION_SOUND, itemIndex);
                    }
                }
                break;

            case MENU_GROUP_ALARM_SOUND:

                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundIfPermitted(SET_RINGTONE_ALARM, itemIndex);
                    } else {
                        requestWriteSettings(SET_RINGTONE_ALARM, itemIndex);
                    }
                }
                break;

            case MENU_GROUP_SHARE:

                if (shareEnabled) {

                    if (playlist != null) {

                        audioItem = playlist.getItem(itemIndex);

                        if (audioItem != null) {
                            String nowPlayingText = getNowPlayingText(audioItem);
                            // Only an empty text gets the app label fallback.
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to,
                                    AppLabels.getLabel(this, appLabelId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                            intent = null;
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                        intent = null;
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case MENU_GROUP_PLAY_CACHE:

                if (playlist != null) {
                    audioItem = playlist.getItem(itemIndex);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        // A download for playing goes straight to the bound cache service. Without
                        // it, the request is sent as a DOWNLOAD intent with AUTOPLAY true. Live or
                        // non-downloadable items are skipped.
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true);
                        } else {
                            intent = new Intent("com.VelvoRo.CantosdeColeiroMateiro.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.AUTOPLAY", true);

                            startService(intent);
                        }
                    }
                }
                break;

            case MENU_GROUP_CACHE:

                if (playlist != null) {
                    audioItem = playlist.getItem(itemIndex);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        // Same as the play case, but with AUTOPLAY false in the intent.
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, false);
                        } else {
                            intent = new Intent("com.VelvoRo.CantosdeColeiroMateiro.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                    }
                }
                break;

            case MENU_GROUP_CANCEL_DOWNLOAD:

                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case MENU_GROUP_PLAY:

                playTrack(itemIndex);
                break;

            case MENU_GROUP_PLAY_STREAM:

                playTrack(itemIndex);
                break;

            case MENU_GROUP_PAUSE_RESUME:

                // Pause and stop act only when the item is the current track of the list the
                // service is playing.
                if (audioService != null &&
                        playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrent(itemIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());

                    startService(intent);
                }
                break;

            case MENU_GROUP_STOP_STREAM:

                if (audioService != null &&
                        playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrent(itemIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());

                    startService(intent);
                }
                break;

            case MENU_GROUP_RESET:

                if (audioService != null && playlist != null) {

                    boolean resetDone;

                    // For the current track, the service seeks to 0 and the stored progress is
                    // reset. For other tracks, only the stored progress is reset, which requires
                    // the cache service. The rows redraw only when something was reset.
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrent(itemIndex)) {

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getTrackUri(itemIndex), 0);
                        }

                        resetDone = true;

                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getTrackUri(itemIndex), 0);
                        resetDone = true;

                    } else {
                        resetDone = false;
                    }

                    if (resetDone) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case MENU_GROUP_DELETE:

                if (playlist != null) {
                    audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);

                        } else {
                            intent = new Intent("com.VelvoRo.CantosdeColeiroMateiro.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.FROM_URI", audioItem.uri);

                            startService(intent);
                        }
                    }
                }
                break;

            default:
                // Unknown groups return the superclass result directly.
                return super.onContextItemSelected(menuItem);
            }

        } else {
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    }

    @Override
    public void onCreate (Bundle savedState) {

        super.onCreate(savedState);

        View controlsView;
        boolean restoringTrackInfo;

        setToolbarTitle(R.string.Audio191869_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null) {
            // The music controls are inflated from a stub in the main layout.
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the inflated root's own id instead of giving it the stub's.
            stub.setInflatedId(View.NO_ID);
            controlsView = stub.inflate();

            // If inflation yields no view, the stub is hidden.
            if (controlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = AppLabels.getDefaultColor(this);
        }

        // Restores the dialog and status state that onSaveInstanceState wrote under the same keys.
        if (savedState != null) {
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedState.getString("LastBad7Html");

            pendingTrack = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            // Info restoration is in progress if a lookup was pending or the dialog was open.
            restoringTrackInfo = pendingTrack != null || showingTrackInfo;

            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);

            statusText = savedState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        reloadPending = false;

        // When the manager is not already loading, an expandable playlist is loaded from its saved
        // file, and a plain one is built directly from the resource arrays.
        if (!Audio191869_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio191869_track_types,
                R.array.Audio191869_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAge;
                // A max age of 0 is used while track info is being restored, and one day
                // otherwise.
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAge = 0L;
                } else {
                    maxAge = PLAYLIST_MAX_AGE_MILLISECS;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);

                playlistBuilder.playlistKey = "Audio191869/playlist_665620_495624_191869";

                playlistBuilder = playlistBuilder
                    .withTracks(this, R.array.Audio191869_track_files,
                        R.array.Audio191869_track_titles,
                        R.array.Audio191869_track_descriptions,
                        R.array.Audio191869_track_types);

                playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistBuilder.playlistMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.className = getClass().getName();

                playlist = playlistBuilder.build();

                updateList();
            }
        } else {
            // While the manager is busy, a fresh start only works out expandability; a restart
            // with saved state keeps the saved flags.
            if (savedState == null) {

                playlistExpandable = Playlist.isExpandable(this, R.array.Audio191869_track_types,
                    R.array.Audio191869_track_files);

                refreshNeeded = playlistExpandable;
            }

            // An expansion in progress shows the spinner, and its result reaches
            // PlaylistManagerReceiver.
            if (Audio191869_PlaylistManager.isExpanding(this)) {
                showProgress();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display =
            ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Colors start from the theme and are applied again in onToolbarSwatchReady.
        applyColors(-1);
    }

    @Override
    protected Dialog onCreateDialog (int id) {

        Dialog ret;
        ProgressDialog progressDialog;

        switch (id) {

        case DIALOG_TRACK_INFO:

            LayoutInflater inflater = LayoutInflater.from(this);
            // The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read its
            // scroll offset.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            ret = new android.support.v7.app.AlertDialog.Builder(this)
                .setCancelable(true)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick (DialogInterface dialog, int buttonId) {

                        // OK and cancel both mark the dialog closed, so it is not restored after
                        // recreation.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener () {

                    @Override
                    public final void onCancel (DialogInterface dialog) {

                        showingTrackInfo = false;
                    }
                })
                .create();
            break;

        case DIALOG_GETTING_TRACK_INFO:

            progressDialog = new ProgressDialog(this);
            ret =  progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog stops the lookup and forgets the pending track. With
            // no task running, the cancel only closes the dialog.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel (DialogInterface dialog) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingTrack = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            break;

        default:
            ret = super.onCreateDialog(id);
            break;
        }

        return ret;
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        MenuItem shareItem;

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareMenu) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only when refreshNeeded is set, and a spinner requested earlier
        // is shown now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                showProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy () {

        super.onDestroy();

        // Cancels any running lookup and forgets the pending track, then drops the service
        // reference and leaves the time label visible.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrack = null;

        audioService = null;
        stopBlinking();
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {

        boolean handled = true;

        String nowPlayingText;
        Intent intent;

        switch (item.getItemId()) {

        case R.id.share:
            nowPlayingText = "";
            // Share prefers the service's text when it has a prepared track, appending the uri for
            // streams. Otherwise it uses the playlist's current item, and finally the app label.
            // Example: "Song A" on a stream gives the listening_to text, a space, then the uri.
            if (audioService != null && audioService.isPrepared()) {

                // Track title
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 &&
                    !trackTitle.equals(getString(R.string.no_track))) {
                    nowPlayingText = getString(R.string.listening_to, trackTitle);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isStream()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += currentItem.uri;
                }

            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
            }
            if (nowPlayingText.length() == 0) {
                nowPlayingText = getString(R.string.listening_to,
                    AppLabels.getLabel(this, appLabelId));
            }

            intent = new Intent(Intent.ACTION_SEND);

            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(intent);
            break;

        case R.id.stop:
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass());

                startService(intent);
            }
            break;

        case R.id.refresh:
            // Refresh saves the scroll position and then expands the playlist again.
            savePosition();
            expandPlaylist();
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
            // The shuffle items are marked unhandled after acting, so the superclass also sees
            // them.
            handled = false;
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.repeat_mode_off:
            // Repeat items act only when a playlist exists; without one they go to the superclass.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
            break;

        case R.id.goto_current_track:

            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

        default:
            handled = false;
            break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onPause () {

        super.onPause();

        // Saves the scroll position and track state each time the screen leaves the front.
        savePosition();

        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {

        int visibility;

        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {

            // Each section (artist, album, year, stream status, description) shows its heading,
            // line and text only when its value is non-empty.
            if (showingTrackInfo && trackInfoView != null) {

                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleTextView.setText(trackInfoTitle);
                    }
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                visibility = View.GONE;
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    visibility = View.VISIBLE;
                }
                if (headingView != null) {
                    headingView.setVisibility(visibility);
                }
                if (lineView != null) {
                    lineView.setVisibility(visibility);
                }
                if (artistTextView != null) {
                    if (visibility == View.VISIBLE) {
                        artistTextView.setText(trackInfoArtist);
                    }
                    artistTextView.setVisibility(visibility);
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                visibility = View.GONE;
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    visibility = View.VISIBLE;
                }
                if (headingView != null) {
                    headingView.setVisibility(visibility);
                }
                if (lineView != null) {
                    lineView.setVisibility(visibility);
                }
                if (albumTextView != null) {
                    if (visibility == View.VISIBLE) {
                        albumTextView.setText(trackInfoAlbum);
                    }
                    albumTextView.setVisibility(visibility);
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                visibility = View.GONE;
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    visibility = View.VISIBLE;
                }
                if (headingView != null) {
                    headingView.setVisibility(visibility);
                }
                if (lineView != null) {
                    lineView.setVisibility(visibility);
                }
                if (yearTextView != null) {
                    if (visibility == View.VISIBLE) {
                        yearTextView.setText(trackInfoYear);
                    }
                    yearTextView.setVisibility(visibility);
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                visibility = View.GONE;
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    visibility = View.VISIBLE;
                }
                if (headingView != null) {
                    headingView.setVisibility(visibility);
                }
                if (lineView != null) {
                    lineView.setVisibility(visibility);
                }
                if (shoutcastTextView != null) {
                    if (visibility == View.VISIBLE) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                    }
                    shoutcastTextView.setVisibility(visibility);
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                visibility = View.GONE;
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    visibility = View.VISIBLE;
                }
                if (headingView != null) {
                    headingView.setVisibility(visibility);
                }
                if (lineView != null) {
                    lineView.setVisibility(visibility);
                }
                if (descriptionTextView != null) {

                    if (visibility == View.VISIBLE) {
                        descriptionTextView.setText(trackInfoDescription);
                        ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, once the text height
                            // is known.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                    descriptionTextView.setVisibility(visibility);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem pending = pendingTrack;
            if (pending != null) {
                // Live streams are looked up with MetadataTask unless their uri equals lastBadUrl.
                // Other items use AssetInfoTask for bundled assets and RemoteInfoTask otherwise,
                // reporting through showTrackInfo or the listener below.
                if (pending.source.isLive()) {
                    // A live stream whose uri equals lastBadUrl skips the lookup and is shown
                    // with an empty status.
                    if (isDifferentFromLast(pending.uri)) {
                        MetadataTask streamTask = new MetadataTask(new MetadataTask.ContentReceiver() {
                            @Override
                            public final void onReceiveContent(DownloadResult status) {
                                showTrackInfo(pending, status);
                            }
                        });
                        infoTask = streamTask;
                        streamTask.execute(pending.uri);
                    } else {
                        showTrackInfo(pending, DownloadResult.empty());
                    }
                } else {
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {

                        @Override
                        public final void onTrackInfo(String title, String artist, String album, String year) {
                            infoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                            // An empty looked-up title falls back to the item's own title, and the
                            // stream status stays blank for these items.
                            trackInfoTitle = title != null && title.length() > 0 ? title : pending.title;
                            trackInfoArtist = artist;
                            trackInfoAlbum = album;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = pending.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };

                    if (pending.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;

                        try {
                            String filename = pending.uri;
                            // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3", while a
                            // null or empty folder opens the uri as is. Playlist.ASSET_FOLDER is
                            // used when there is no playlist.
                            String audioFolder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
                            if (audioFolder != null &&
                                !"".equals(audioFolder)) {
                                filename = audioFolder + "/" +
                                    filename;
                            }

                            assetTask.execute(getAssets().openFd(filename));

                        } catch (IOException e) {

                            // If the asset cannot be opened, the dialog still appears with the
                            // item's own data and an empty status.
                            e.printStackTrace();

                            infoTask = null;
                            pendingTrack = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        fillTrackInfo(pending, DownloadResult.empty());
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }

                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        infoTask = remoteTask;
                        remoteTask.execute(pending.uri);
                    }
                }
            } else if (handler != null) {
                // With no pending track, the progress dialog is removed on a later handler turn.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {

        SubMenu submenu;

        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            submenu = menuItem.getSubMenu();
            if (submenu != null) {
                // Checks the submenu entry that matches the stored mode each time the menu is
                // prepared.
                menuItem = submenu.findItem((getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            submenu = menuItem.getSubMenu();
            if (submenu != null) {
                int itemId;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Any unrecognised mode checks the off entry.
                switch (repeatMode) {

                case OFF:
                    itemId = R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;

                default:
                    itemId = R.id.repeat_mode_off;
                    break;
                }
                menuItem = submenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, String permissions[],
        int[] grantResults) {

        switch (requestCode) {

        // Codes 1 to 3 are the ringtone types passed by setSoundIfPermitted; a grant sets that
        // sound for pendingIndex.
        case SET_RINGTONE_RINGTONE:

            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case SET_RINGTONE_NOTIFICATION_SOUND:
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case SET_RINGTONE_ALARM:
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;

        }

        // Cleared after every result, granted or not.
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onRestart () {

        super.onRestart();

        PlaylistStatus status;

        // For expandable playlists, ads are refreshed. A manager status of EXPANDED runs the
        // expansion again, and SAVED reloads the saved file with the one-day age limit.
        if (playlistExpandable) {

            AdLoader.refresh();

            status = Audio191869_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume () {

        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance () {

        // Marks the instance as retained until the next onPause.
        retainedInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {

        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        // These keys must match the ones onCreate reads back.
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view, so onPrepareDialog can restore it.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart () {

        super.onStart();

        Intent intent;

        // The player type is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds at most once per start; serviceStarting blocks a second bind until onStop unbinds.
        if (!serviceBound && !serviceStarting) {

            serviceStarting = true;

            intent = new Intent("com.VelvoRo.CantosdeColeiroMateiro.audio.action.START",
                null, this, AudioService.class);

            intent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.PLAYER_TYPE", 0);

            bindService(intent, serviceConnection,
                Context.BIND_AUTO_CREATE);
        }

        // The three receivers cover playback, ringtone results and playlist manager broadcasts,
        // and each is registered only if it is not already registered.
        if (audioReceiver == null) {

            final IntentFilter audioFilter =
                new IntentFilter("com.VelvoRo.CantosdeColeiroMateiro.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.VelvoRo.CantosdeColeiroMateiro.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.VelvoRo.CantosdeColeiroMateiro.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.VelvoRo.CantosdeColeiroMateiro.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.VelvoRo.CantosdeColeiroMateiro.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {

            final IntentFilter setRingtoneFilter =
                new IntentFilter("com.VelvoRo.CantosdeColeiroMateiro.SetRingtoneService.RINGTONE_SET");

            setRingtoneFilter.addAction("com.VelvoRo.CantosdeColeiroMateiro.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistReceiver == null) {

            final IntentFilter playlistFilter =
                new IntentFilter("com.VelvoRo.CantosdeColeiroMateiro.Audio191869.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.VelvoRo.CantosdeColeiroMateiro.Audio191869.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.VelvoRo.CantosdeColeiroMateiro.Audio191869.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.VelvoRo.CantosdeColeiroMateiro.Audio191869.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.VelvoRo.CantosdeColeiroMateiro.Audio191869.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // The bar is refreshed at once, but it stays disabled until the service connects.
        updateSeekBar();
    }

    @Override
    protected void onStop () {

        super.onStop();

        // An expandable playlist is saved unless a save is already running.
        if (playlistExpandable) {
            if (!Audio191869_PlaylistManager.isSaving(this)) {
                persistPlaylist();
            }
        }

        // Stops the cache walk, whose task refers back to this activity.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when the service is bound or a bind is still pending.
        if (serviceBound || serviceStarting) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next updates look them up again.
        trackTitleView = null;
        seekBar = null;

        hideProgress();
    }

    @Override
    protected void onToolbarSwatchReady (int mainColor, int defaultColor) {

        // -1 means no main color: the controls keep their background, but the colors are still
        // applied again from defaultColor.
        if (mainColor != -1) {
            toolbarColor = mainColor;

            LinearLayout musicControls =
                (LinearLayout)findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(defaultColor);
    }

    @Override
    protected void onUserLeaveHint () {
    }

    @Override
    protected void setContentView () {

        // The layout must contain the recycler, the music_controls stub and the ad container that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }
}
