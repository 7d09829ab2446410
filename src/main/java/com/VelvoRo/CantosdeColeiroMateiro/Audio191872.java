/*
 * Runs an audio player screen. It lists a playlist in a RecyclerView, offers play, pause,
 * previous, next, shuffle and repeat controls, and hands playback to a bound AudioService.
 * Loading, expanding and saving the playlist go to Audio191872_PlaylistManager through start
 * intents, and the results come back as broadcasts to PlaylistManagerReceiver, which installs the
 * new list and passes it to the service. AudioServiceReceiver turns the service's state, position,
 * now-playing and error broadcasts into seek bar, time, title and button updates, but only while
 * this screen's playlist is the one the service holds. Shuffle and repeat choices are stored in a
 * shared preferences file and read back on each query, and each track's context menu covers sound
 * setting behind permission checks, sharing, a track info dialog fed by background tasks, and
 * cache downloads. onStart binds the service and registers the receivers and onStop undoes both,
 * so broadcast-driven updates happen only between those two calls.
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
import android.graphics.Color;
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

public class Audio191872 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackSelectListener, PlaylistAdapter.ContextMenuListener {

    static private boolean initialized = true;
    /**
     * Static, so one helper is shared by every instance of this screen; isParentReachable asks it
     * whether the parent screen can be reached for the given key.
     */
    static private AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * -1 means not yet loaded. onCreate fills it once from AppLabels.getDefaultColor, and both
     * share paths pass it to AppLabels.getLabel to build the fallback share text when no track
     * label is available.
     */
    int appLabelId = -1;
    /**
     * Code 1, 2 or 3 of a set-as-sound flow (ringtone, notification, alarm) that is waiting on a
     * permission, or -1 when none is pending. It is kept across the write-settings screen and the
     * storage prompt so that onActivityResult or onRequestPermissionsResult can resume the same
     * request.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist index the pending sound request applies to. Every cancel, denial or completion sets
     * it back to -1 together with permissionRequestCode, so the two are always set or cleared as a
     * pair.
     */
    private int pendingTrackIndex = -1;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Playlist this screen shows. A loaded or expanded list from the manager can replace it, and
     * onServiceConnected swaps in the service's own instance when both are the same list.
     * isCurrentPlaylist compares it with the service's list to decide whether player broadcasts
     * and prev/next apply here.
     */
    private Playlist playlist;
    /**
     * Created lazily by showToast and then reused, so each new message replaces the text of one
     * toast instead of creating another.
     */
    private Toast toast = null;

    /**
     * These controls are found lazily with findViewById and cached. onStop, and playTrack for the
     * title, set some of them back to null so the next access looks them up again in the current
     * view tree.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private int toolbarColor;
    /**
     * Starts as white with alpha 0xDF (223 of 255). applyColors replaces it with the toolbar
     * theme's text colour or with the swatch colour.
     */
    private int textColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators while inactive. The active state uses textColor
     * instead, so the two colours show the on and off states.
     */
    private int iconTint = 0xDFFFFFFF;

    /**
     * Last text passed to setTrackTitle, saved and restored across recreation. A stop compares it
     * with the no_track string to decide whether the title should be cleared.
     */
    private String statusText;
    /**
     * serviceStarting is set when bindService is called and serviceBound when the connection
     * arrives. onStop unbinds if either one is true, so a bind that is still in progress is also
     * released.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * Taken from the ServiceBinder on connection. A disconnect leaves it set, and only onDestroy
     * clears it, so null checks guard each use.
     */
    private AudioService audioService;
    private AudioCacheStore cacheStore;
    /**
     * Set by cacheConnection once bound. While it is null, the context menu's download and delete
     * entries send intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService cacheService;
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {}
    }
    /**
     * Cancelled and dropped in onStop, which also ends its loop early through isCancelled.
     */
    private CacheSweepTask cacheSweepTask;

    private boolean cacheBound;
    /**
     * True when the track resources need expanding. The list is then loaded and refreshed through
     * the manager, saved on onStop, and re-checked on onRestart.
     */
    private boolean playlistExpandable;
    private boolean refreshPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance just before a configuration-change recreation,
     * and reset in onPause.
     */
    private boolean configChanging;

    /**
     * Assigned in onCreate. Several methods call getAdapter on it without a null check, so they
     * rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * These flags gate the context menu entries and the toolbar share action. Each starts true.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    private boolean blinkOn = false;
    /**
     * Created together with the activity, so it posts to the main thread. Background task
     * callbacks go through it before touching dialogs or fields read by onPrepareDialog.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Refresh menu item, or null while the menu is not built or the refresh item has been removed.
     * The spinner methods check it before swapping its action view.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a request to show the refresh spinner made while refreshItem was null.
     * onCreateOptionsMenu starts the spinner once the item exists, and the flag is saved across
     * recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
     * playlists.
     */
    private boolean needRefresh;
    /**
     * True from just before showDialog(2) until that dialog's OK or cancel. Saved across
     * recreation, it makes onCreate load the playlist with maxAge 0.
     */
    boolean showingTrackInfo;

    /**
     * Contents of the track info dialog. They are filled before showDialog(2), saved in
     * onSaveInstanceState and restored in onCreate, so onPrepareDialog can rebuild the dialog
     * after rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info the progress dialog 3 is fetching. onPrepareDialog(3) starts the fetch for
     * it, and the success, error and cancel paths set it back to null.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch, kept so that cancelling dialog 3 or destroying the activity can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Written by the metadata fetch's failure callback and saved across recreation.
     * shouldFetchStreamInfo compares against it so the same stream url is not fetched again.
     */
    volatile String lastBadUrl;
    private View trackInfoView;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Each tick flips the current time view between visible and invisible, so the time blinks. It
     * is started on pause and stopped on prepare, play and stop, and each of those stops also
     * forces the view back to visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Mirrors AudioService broadcasts onto the controls. Every action is ignored unless
     * isCurrentPlaylist holds, so a service playing some other list leaves this screen untouched.
     * Registered in onStart and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isCurrentPlaylist()) {
                if ("com.VelvoRo.CantosdeColeiroMateiro.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.STATE");
                    // valueOf throws if the STATE extra is missing or does not name a
                    // PlaybackState constant, so the sender must include a valid name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // A new track is being prepared: the title comes from the service, the
                        // pause button shows, the blink stops and the bar and time reset to 0.
                        case Preparing :
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null) {
                                blinkTimer.stop();
                            }
                            if (currentTimeView != null) {
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        // updateSeekBar reloads duration and position and, while playing, posts
                        // progressUpdater so the position keeps moving.
                        case Playing :
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null) {
                                blinkTimer.stop();
                            }
                            if (currentTimeView != null) {
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Only the buttons and the blink change here. The position shown is left
                        // as it was.
                        case Paused :
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;

                        case Stopped :
                            // onStop sets seekBar to null, so it may need to be looked up again
                            // before it can be reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.stop();
                            }
                            if (currentTimeView != null) {
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is cleared only when it holds track text. A null title or
                            // one already reading no_track is kept.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }
                    // Row appearance depends on the player state, so every row is redrawn after
                    // any state broadcast.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.VelvoRo.CantosdeColeiroMateiro.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position is in the same units as the bar's max, which updateSeekBar
                        // sets from getDuration. A missing extra reads as 0.
                        int playerProgress = intent.getIntExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(playerProgress);
                        setCurrentTime(TimeFormatter.format(playerProgress));
                    }
                } else if ("com.VelvoRo.CantosdeColeiroMateiro.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String playerStatus = intent.getStringExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.NOW_PLAYING_TEXT");
                    // Empty or missing text shows no_track. While the service is stopped,
                    // non-empty text is blanked unless statusText is null or already no_track. For
                    // example, with statusText "Song" and the service stopped, "Song 2" shows as
                    // "".
                    if (playerStatus == null || playerStatus.length() == 0) {
                        playerStatus = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            playerStatus = "";
                        }
                    }
                    setTrackTitle(playerStatus);
                } else if ("com.VelvoRo.CantosdeColeiroMateiro.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.ERROR_MESSAGE");
                    // A broadcast without a message leaves the title unchanged.
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.VelvoRo.CantosdeColeiroMateiro.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.VelvoRo.CantosdeColeiroMateiro.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    /**
     * Handles the manager's results. LOADED and EXPANDED both install the manager's playlist with
     * the saved modes. LOADED also saves it back and restarts the blink if paused, and EXPANDED
     * ends the refresh spinner. NOT_LOADED triggers a full expansion, and ERROR ends the spinner
     * for expansion failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.VelvoRo.CantosdeColeiroMateiro.Audio191872.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced. The service is then
                // given the new list only if it had none or was already playing this one, so
                // playback of another screen's list is left alone.
                boolean currentPlayerIsSelected = (
                    audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist))
                );
                // The saved preference modes overwrite whatever modes the loaded playlist carries,
                // so the user's shuffle and repeat choice survives a reload.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                Playlist playlist = Audio191872_PlaylistManager.getPlaylist();
                if (playlist != null) {
                    Audio191872.this.playlist = playlist;
                    Audio191872.this.playlist.repeatMode = repeatMode;
                    Audio191872.this.playlist.playlistMode = playlistMode;
                    // The field already holds the new list at this point, so syncPlaylist's
                    // matches check compares the service's list with this same list.
                    syncPlaylist(Audio191872.this.playlist);
                    updateList();
                    updateShuffleButton(getPlaylistMode());
                    updateRepeatButton(getRepeatMode());
                    // Writes the list back through the manager, which takes it from its static
                    // slot.
                    savePlaylist();
                    if (currentPlayerIsSelected) {
                        audioService.setPlaylist(Audio191872.this.playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // After a reload, blinking resumes if the service is paused on this list.
                    if (audioService != null && isCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.VelvoRo.CantosdeColeiroMateiro.Audio191872.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the list is rebuilt from the track resources.
                // refreshPlaylist also starts the spinner, which EXPANDED or ERROR ends later.
                refreshPlaylist();
            } else if ("com.VelvoRo.CantosdeColeiroMateiro.Audio191872.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean currentPlayerIsSelected = (
                    audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist))
                );
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                Playlist playlist = Audio191872_PlaylistManager.getPlaylist();
                if (playlist != null) {
                    Audio191872.this.playlist = playlist;
                    Audio191872.this.playlist.repeatMode = repeatMode;
                    Audio191872.this.playlist.playlistMode = playlistMode;
                    syncPlaylist(Audio191872.this.playlist);
                    updateList();
                    updateShuffleButton(getPlaylistMode());
                    updateRepeatButton(getRepeatMode());
                    if (currentPlayerIsSelected) {
                        audioService.setPlaylist(Audio191872.this.playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs even when the manager had no playlist, so the spinner ends either way.
                stopRefreshProgress();
            } else if ("com.VelvoRo.CantosdeColeiroMateiro.Audio191872.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            } else if ("com.VelvoRo.CantosdeColeiroMateiro.Audio191872.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws on a status name that is not a constant. Only ERROR_EXPANDING
                    // has an effect here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING :
                            stopRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName comp, IBinder binder) {
            // The binder is a ServiceBinder whose serviceReference holds the service. The seek bar
            // and blink are refreshed at once from its state.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
               Playlist servicePlaylist = audioService.getPlaylist();
               // An empty service receives this playlist with autoplay off and start index 0, so
               // binding alone does not start playback.
               if (servicePlaylist == null || servicePlaylist.size() == 0) {
                   audioService.setPlaylist(playlist);
                   audioService.startIndex = 0;
                   audioService.setAutoPlay(false);
               } else {
                   // When the service already holds the same list, this screen adopts the
                   // service's instance and gives it to the adapter, so row states reflect what
                   // the player is really doing.
                   if (playlist.isSameAs(servicePlaylist)) {
                       playlist = servicePlaylist;
                       audioService.startIndex = 0;
                       audioService.setAutoPlay(false);
                       PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                       if (adapter != null) {
                           adapter.setPlaylist(servicePlaylist);
                       }
                   }
               }
               if (refreshPending) {
                   playTrack(0);
                   refreshPending = false;
               }
            }
            updateShuffleButton(getPlaylistMode());
            updateRepeatButton(getRepeatMode());
        }
        @Override
        public final void onServiceDisconnected(ComponentName comp) {
            // Only the flag is cleared. audioService keeps the old reference until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName comp, IBinder binder) {
            // Same binder pattern as the player: the service comes from the ServiceBinder's
            // reference.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // Selects this screen's cache file right after binding, before any other cache call is
            // made.
            cacheService.switchCache("Audio191872_cache.dat");
        }
        @Override
        public final void onServiceDisconnected(ComponentName comp) {
            cacheBound = false;
            // cacheService itself is not cleared here, so null checks on it do not detect a
            // disconnect.
            cacheStore = null;
        }
    };

    /**
     * Brings the cache service's per-item flags into line with the playlist and the player. A
     * downloaded flag is reset unless caching is enabled and the cached file exists. Queued HTTP,
     * non-live items are downloaded when auto-download is set. Any PLAYING or STREAMING item that
     * is not the service's current one is set to STOPPED, and the current item is given its live
     * state. The activity field must be set before execute. The result says whether anything
     * changed, so the list is only redrawn when needed.
     */
    final class CacheSweepTask extends AsyncTask {
        /**
         * The background and post-execute steps both read the playlist, services and list through
         * this reference.
         */
        Audio191872 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;
            // With no playlist or no cache service nothing is checked, and false is returned, so
            // the list is not redrawn.
            if (activity.playlist == null || activity.cacheService == null) {
                if (activity.playlist == null) {
                } else {
                    if (activity.cacheService == null) {
                    }
                }
            } else {
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service plays some other list, AudioItem.empty() is used as its
                    // current item, so isSameTrack matches no row and no row is treated as
                    // current.
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentForAudioService = (samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int size = activity.playlist.size();
                    // isCancelled is checked on every pass, so the cancel in onStop ends the sweep
                    // early.
                    for (int u = 0; u < size && !isCancelled(); u++) {
                        AudioItem audioItem = activity.playlist.getItem(u);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrentForAudioService = (audioItem.isSameTrack(currentForAudioService));
                            // Rows without a cache entry are skipped for the flag and state
                            // checks, but they can still get a live state below.
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                boolean itemIsDownloaded = cacheItem.downloaded;
                                if (itemIsDownloaded) {
                                    // With caching disabled this is always false, so every
                                    // downloaded flag is reset to not downloaded.
                                    boolean downloadedItemHasFile = (
                                        cachingEnabled &&
                                        activity.cacheService != null &&
                                        url != null &&
                                        url.length() > 0 &&
                                        new File(activity.cacheService.getPath(url)).exists()
                                    );
                                    if (!downloadedItemHasFile) {
                                        activity.cacheService.setDownloaded(url, false);
                                        result = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Only QUEUED entries are downloaded by the sweep, and only
                                // HTTP-downloadable, non-live items.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                        activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current track is left over from earlier playback, so it is
                                    // reset to STOPPED.
                                    if (!samePlaylist || !isCurrentForAudioService) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The current row is set on every sweep, so result is true whenever
                            // the service is playing or paused, even if the state was already
                            // correct, and the list is redrawn.
                            if (samePlaylist && isCurrentForAudioService) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player connection only the downloaded flags are checked. Play
                    // states stay as they were stored.
                    int size = activity.playlist.size();
                    for (int u = 0; u < size && !isCancelled(); u++) {
                        AudioItem audioItem = activity.playlist.getItem(u);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                boolean itemIsDownloaded = cacheItem.downloaded;
                                if (itemIsDownloaded) {
                                    boolean downloadedItemHasFile = (
                                        cachingEnabled &&
                                        activity.cacheService != null &&
                                        url != null &&
                                        url.length() > 0 &&
                                        new File(activity.cacheService.getPath(url)).exists()
                                    );
                                    if (!downloadedItemHasFile) {
                                        activity.cacheService.setDownloaded(url, false);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // AsyncTask is used raw here, so the flag goes out boxed as an Object and is cast back
            // in onPostExecute.
            return new Boolean(result);
        }
        @Override
        protected final void onPostExecute(Object isChangedObj) {
            Boolean isChanged = (Boolean)isChangedObj;
            // A task cancelled after finishing still leaves the list alone.
            if (!isCancelled()) {
                if (isChanged) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
        @Override
        protected final void onCancelled() {
        }
    }

    /** Builds the "listening to" text used when sharing a track. */
    private String buildTrackLabel(AudioItem audioItem) {

        String label = "";
        String name;

        if (audioItem != null) {
            name = audioItem.title;
            if (name != null && name.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Details are joined in artist, album, year order. Title "Song" with artist "A"
                // and year "1999" gives "Song (A, 1999)", and album "B" alone gives "Song (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = name + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    name = details + ")";
                }
                if (audioItem.isStream()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += audioItem.uri;
                }
                label = name;
            } else {
                // Without a title the uri is the label. With neither, the label stays "" and
                // listening_to is formatted with an empty argument.
                name = audioItem.uri;
                if (name != null && name.length() > 0) {
                    label = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, label);
    }

    /**
     * Sets a track as ringtone (1), notification (2) or alarm (3) once WRITE_EXTERNAL_STORAGE is
     * granted. If it is already granted, setAsSound runs at once. Otherwise permission is
     * requested, with an explaining dialog first when the platform says a rationale is due, and
     * onRequestPermissionsResult finishes the job.
     */
    private void startSoundRequest(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            // The request reuses the stored code, so onRequestPermissionsResult
                            // maps the answer back to the same sound type.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                    Audio191872.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionRequestCode
                                );
                                break;

                            // showConfirmDialog routes the Cancel button here as well, so
                            // declining drops the pending request.
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    clickListener,
                    cancelListener
                );
            } else {
                // No rationale is needed, so the system prompt is shown directly with the same
                // code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Any other code does nothing, and the pending state is still cleared below.
            switch (requestCode) {
                case 1 : setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE); break;
                case 2 : setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3 : setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM); break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager to load the saved playlist JSON, allowing saved data up to maxAge
     * milliseconds old. The answer arrives as a LOADED or NOT_LOADED broadcast on
     * PlaylistManagerReceiver.
     */
    private void startLoadPlaylist(long maxAge) {
        Intent i = new Intent("com.VelvoRo.CantosdeColeiroMateiro.Audio191872.PlaylistManager.action.LOAD", null, this, Audio191872_PlaylistManager.class);
        i.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.FILENAME", "Audio191872_playlist.json");
        i.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(i);
    }

    /**
     * Fills the info fields for a live stream and swaps progress dialog 3 for info dialog 2. The
     * work is posted to the handler so dialogs and dialog fields are handled on the main thread.
     * The pending fetch state is cleared at once, so recreation does not fetch again.
     */
    private void showTrackInfo(final AudioItem audioItem, final DownloadResult data) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(
                new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                        String lineSeparator = System.getProperty("line.separator");
                        // Full metadata is used only for a result that is not
                        // DownloadResult.empty(). Title "Radio" with stream title "Live" becomes
                        // "Radio", two line separators, then "Live".
                        if (data != null && data != DownloadResult.empty()) {
                            if (data.getStreamTitle().length() > 0) {
                                trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + data.getStreamTitle();
                            } else {
                                trackInfoTitle = audioItem.title;
                            }
                            StringBuilder sb = new StringBuilder();
                            // Stream block: status 0 reads as offline and any other value as
                            // online, followed by one line each for current and unique listeners,
                            // peak, max and bitrate.
                            sb.append(data.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                              .append(lineSeparator)
                              .append(getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners))
                              .append(lineSeparator)
                              .append(getString(R.string.metadata_peak_listeners, data.peakListeners))
                              .append(lineSeparator)
                              .append(getString(R.string.metadata_max_listeners, data.maxListeners))
                              .append(lineSeparator)
                              .append(getString(R.string.metadata_bitrate, data.bitrate));
                            trackInfoShoutcast = sb.toString();
                        } else {
                            trackInfoTitle = audioItem.title;
                            trackInfoShoutcast = "";
                        }
                        // Streams have no tag data, so these sections are emptied and
                        // onPrepareDialog hides them.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = audioItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                }
            );
        }
    }

    /**
     * SHUFFLE is drawn in textColor to show it is on. It keeps the current drawable, which the
     * other branches set to the shuffle icon. Any other mode uses the dimmer iconTint.
     */
    private void updateShuffleButton(Playlist.PlaylistMode playlistMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this playlist and to the service's list, updates the indicator, saves
     * the choice and shows the optional toast. Null or empty messages, as from the options menu,
     * show nothing.
     */
    private void setShuffleMode(Playlist.PlaylistMode playlistMode, String message) {
        if (playlist != null) {
            playlist.playlistMode = playlistMode;
            // Turning shuffle on reorders this list through shuffle(). Turning it off only changes
            // the mode field.
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                // The service's list is shuffled separately only when there is no local playlist
                // or sharesTracksWith reports false for it.
                if (playlist == null || !servicePlaylist.sharesTracksWith(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleButton(playlistMode);
        // Stored as the enum name under PLAYLIST_MODE in the AudioActivity preferences file that
        // getPlaylistMode reads. commit writes synchronously, so the next read sees it.
        SharedPreferences prefs = getSharedPreferences("com.VelvoRo.CantosdeColeiroMateiro.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. ONE_TRACK and ALL_TRACKS are drawn in textColor
     * as active, while OFF and any other value use iconTint.
     */
    private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the service first, then the local list, the indicator and the REPEAT_MODE
     * preference, so getRepeatMode and the player agree afterwards.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatButton(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.VelvoRo.CantosdeColeiroMateiro.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One click listener serves both OK and Cancel, so it must switch on the button value. Back or
     * a touch outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String title, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(title).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause shows only when updatePlay is true and this screen's list is the service's. In every
     * other case play shows, so when both buttons are found exactly one is visible.
     */
    private void updatePlayPauseButtons(boolean updatePlay) {
        boolean playing = (
            updatePlay &&
            isCurrentPlaylist()
        );
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false for a null url or one equal to lastBadUrl. The id 3 dialog then skips the
     * stream metadata fetch and shows the item without it.
     */
    private boolean shouldFetchStreamInfo(String url) {
        return (url != null && !url.equals(lastBadUrl));
    }

    /**
     * Stores the pending request, then offers to open the system write-settings screen for this
     * package. Cancel, back or dismissal drops the request.
     */
    private void startWriteSettingsRequest(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener clickListener =
        new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        // Result code 50 brings the answer to onActivityResult, which checks
                        // canWriteSettings and continues into startSoundRequest.
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener =
        new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            clickListener,
            cancelListener
        );
    }

    /**
     * Hands otherPlaylist to the service while keeping the service's position. If the service
     * holds an unrelated list, nothing changes. If it is the same list, otherPlaylist takes over
     * the current index and the player state. If it matches the field playlist, only the player
     * state is copied. With no service list, otherPlaylist is handed over as it is.
     */
    private void syncPlaylist(final Playlist otherPlaylist) {
        if (audioService != null && otherPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // Only a service list that neither matches the field playlist nor is the same list
                // as otherPlaylist reaches the early return.
                if (!servicePlaylist.matches(playlist)) {
                    if (servicePlaylist.isSameAs(otherPlaylist)) {
                        int servicePlaylistCurrentTrackIndex = servicePlaylist.getCurrentIndex();
                        int newPlaylistCurrentTrackIndex = -1;
                        // The service's own index is trusted only if the item at that index is
                        // still the service's current item. Otherwise the item is looked up by
                        // object, then by uri.
                        if (servicePlaylistCurrentTrackIndex != -1 && AudioItem.isSameTrack(servicePlaylist.getItem(servicePlaylistCurrentTrackIndex), audioService.getCurrentItem())) {
                            newPlaylistCurrentTrackIndex = servicePlaylistCurrentTrackIndex;
                        } else {
                            AudioItem ai = audioService.getCurrentItem();
                            if (ai != null) {
                                newPlaylistCurrentTrackIndex = otherPlaylist.indexOf(ai);
                                if (newPlaylistCurrentTrackIndex == -1) {
                                    newPlaylistCurrentTrackIndex = otherPlaylist.indexOf(ai.uri);
                                }
                            }
                        }
                        // A lookup that found nothing gives -1, which fails isValidIndex and
                        // leaves otherPlaylist's current index unchanged.
                        if (otherPlaylist.isValidIndex(newPlaylistCurrentTrackIndex)) {
                            otherPlaylist.setCurrentIndex(newPlaylistCurrentTrackIndex);
                        }
                    } else {
                        return;
                    }
                }
                // Copying the player state lets the adapter draw the current row as playing,
                // paused or stopped.
                otherPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(otherPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty messages are ignored, so callers can pass null to stay silent.
     */
    private void showToast(String message) {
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

    /**
     * Applies the control colours. Color.WHITE means "use the toolbar theme's text colour", and if
     * no toolbar theme is set the previous textColor stays.
     */
    private void applyColors(int textColor) {
        // Color.WHITE (-1) means the colour is taken from the toolbar theme
        if (textColor == Color.WHITE) {
            int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemeContext(this, toolbarTheme));
            }
        } else {
            this.textColor = textColor;
        }
        // iconTint starts equal to textColor and is then dimmed by the theme's inactive colour
        // when a toolbar theme exists.
        iconTint = this.textColor;
        // The controls are looked up afresh here instead of through the cached fields, so this
        // works before or after those fields are set.
        int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.iconTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemeContext(this, toolbarTheme), this.textColor);
        }
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.textColor);
        }
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.textColor);
        }
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.textColor);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, a non-live item,
     * and for ringtones a phone radio. The first failure shows a long toast. When all pass,
     * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are allowed on devices without phone
                        // service, but ringtones are refused there.
                        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent i = new Intent(this, SetRingtoneService.class);
                            i.putExtra("com.VelvoRo.CantosdeColeiroMateiro.SetRingtoneService.AUDIO_ITEM", audioItem);
                            i.putExtra("com.VelvoRo.CantosdeColeiroMateiro.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            i.putExtra("com.VelvoRo.CantosdeColeiroMateiro.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(i);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Marks the track current, gives the service this playlist and sends a play intent with the
     * index. Without audioService only the current index changes, because the play action and
     * class come from the service instance.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem audioItem = null;
        // The item comes from the adapter, so an index the adapter cannot resolve plays nothing.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.TRACK_INDEX", trackIndex);
                startService(i);
                // Dropping the cached title view makes the next updateSeekBar take the title from
                // the service again.
                trackTitleView = null;
                // When not bound, the play intent is reused to bind. The connection callback then
                // refreshes the seek bar, which is otherwise done at once.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Only the three RingtoneManager types are valid. Any other value throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String getSoundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE :
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION :
               return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM :
               return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: "+ringtoneType);
    }

    /**
     * Builds a playlist with this key and the current modes but without withTracks, puts it in the
     * manager's static slot, and asks the manager to expand it from the four track resource arrays
     * and save the result. PLAYLIST_EXPANDED or ERROR later ends the spinner started here.
     */
    private void refreshPlaylist() {
        Intent i = new Intent("com.VelvoRo.CantosdeColeiroMateiro.Audio191872.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio191872_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.playlistKey = "Audio191872/playlist_665620_495624_191872";
        pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pe.playlistMode = getPlaylistMode();
        pe.repeatMode = getRepeatMode();
        pe.className = this.getClass().getName();
        // The manager reads the playlist from this static slot, so it must be set before
        // startService.
        Audio191872_PlaylistManager.setPlaylist(pe.build());
        i.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.FILES_RES_ID", R.array.Audio191872_track_files);
        i.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio191872_track_titles);
        i.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio191872_track_descriptions);
        i.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio191872_track_types);
        i.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.FILENAME", "Audio191872_playlist.json");
        // Expansion results are saved to the same JSON file that startLoadPlaylist reads.
        i.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        startRefreshProgress();
    }

    /**
     * statusText is updated even when the view is not found, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The first call creates the adapter, and later calls swap in the current playlist. The list
     * then scrolls to the row saved by saveListState.
     */
    private void updateList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio191872));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // getPreferences is this activity's own preference file, separate from the shared
            // AudioActivity file. A missing listIndex scrolls to 0.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            if (refreshPending && playlist != null && audioService != null) {
                boolean currentPlaysCorrectList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !currentPlaysCorrectList)
                ) {
                     playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Reads the saved repeat mode from the shared preferences file, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.VelvoRo.CantosdeColeiroMateiro.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())
            );
        }
        // valueOf never returns null, so this fallback chain runs only when prefs is null. A
        // stored name that is not a constant throws instead.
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

    /**
     * Same scheme as getRepeatMode, using PLAYLIST_MODE with SEQUENTIAL as the default. The
     * fallback chain runs only when prefs is null.
     */
    private Playlist.PlaylistMode getPlaylistMode() {
        Playlist.PlaylistMode playlistMode = null;
        SharedPreferences prefs = getSharedPreferences("com.VelvoRo.CantosdeColeiroMateiro.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            playlistMode = Playlist.PlaylistMode.valueOf(
                prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name())
            );
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.playlistMode;
            } else if (audioService != null) {
                playlistMode = audioService.getPlaylistMode();
            } else {
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Saves the first fully visible row, with NO_POSITION stored as 0, plus the playlist's player
     * state name and current index, in this activity's own preferences. updateList reads listIndex
     * back.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
    }

    /**
     * True only when the service exists and holds the same list as this screen. It gates every
     * broadcast update, the seek bar, and whether prev/next go to the service.
     */
    private boolean isCurrentPlaylist() {
        return (
            audioService != null &&
            playlist != null &&
            playlist.isSameAs(audioService.getPlaylist())
        );
    }

    /**
     * Before Android 6.0 (API 23) there is no runtime write-settings permission, so it returns
     * true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as having a phone, so only a device reporting
     * PHONE_TYPE_NONE loses the ringtone menu entry and is refused ringtones.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (
            tm == null ||
            tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE
        );
    }

    /**
     * Replaces the refresh item's view with an indeterminate progress layout. If the menu is not
     * built yet, the request is kept in progressPending for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(
                refreshItem,
                R.layout.actionbar_indeterminate_progress
            );
            progressPending = false;
        } else {
             progressPending = true;
        }
    }

    /**
     * Restores the refresh icon if the item exists and always clears progressPending, so a spinner
     * requested earlier does not appear later.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Looks the bar up again on every call. It is enabled only for this screen's list. When the
     * player is prepared, max is the duration and the position, title and both times are filled
     * in. Otherwise the bar sits at 0. A new listener is set each time.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when the cached view is null, as
                    // after onStop or playTrack cleared it.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int playerProgress = audioService.getPosition();
                    // getPosition or getDuration returning -1 shows 0:00 instead of a time.
                    if (playerProgress != -1) {
                        seekBar.setProgress(playerProgress);
                        setCurrentTime(TimeFormatter.format(playerProgress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the one-second polling chain only while playing. progressUpdater
                    // keeps it going and stops by itself when playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Drags seek the service only while the list is still current, but the time label
                // follows the drag whenever a service exists. Programmatic progress changes have
                // fromUser false and are ignored.
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if (fromUser) {
                                if (audioService != null) {
                                    if (isCurrentPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }
                        }
                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }
                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    }
                );
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The manager takes the playlist from its static slot, so setPlaylist must come before
     * startService.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.VelvoRo.CantosdeColeiroMateiro.Audio191872.PlaylistManager.action.SAVE", null, this, Audio191872_PlaylistManager.class);
        i.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.FILENAME", "Audio191872_playlist.json");
        Audio191872_PlaylistManager.setPlaylist(playlist);
        startService(i);
    }

    /**
     * Reads the position on each tick and reposts itself one second later only while the service
     * is playing, so pause or stop ends the chain. A -1 position goes to the bar unchanged, while
     * the label shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int playerProgress = audioService.getPosition();
                    if (playerProgress != -1) {
                        seekBar.setProgress(playerProgress);
                        setCurrentTime(TimeFormatter.format(playerProgress));
                    } else {
                        seekBar.setProgress(playerProgress);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Sets up the controls, restores the dialog and menu state, then either builds the playlist at
     * once from resources or asks the manager to load it. Broadcasts arrive only after onStart, so
     * a load result reaches this screen through PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio191872_activity_title);
        // setInflatedId(NO_ID) keeps the inflated layout's own ids. If inflation gives nothing,
        // the stub is hidden.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // All six controls send clicks to onClick, which tells them apart by view id.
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
        ImageButton shuffleModeButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleModeButton != null) {
            shuffleModeButton.setOnClickListener(this);
        }
        ImageButton repeatModeButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatModeButton != null) {
            repeatModeButton.setOnClickListener(this);
        }
        // recyclerView is assumed present. Later code calls getAdapter on it without checking.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Load app label id once
        if (appLabelId == -1) {
            appLabelId = AppLabels.getDefaultColor(this);
        }
        // Restore extra data
        boolean alwaysReuseCachedList = false;
        // A pending fetch or an open info dialog from before recreation keeps maxAge at 0 for the
        // load below. The spinner request and the refresh flags are restored so the menu appears
        // as it was.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                alwaysReuseCachedList = true;
            } else {
                alwaysReuseCachedList = showingTrackInfo;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Cleared on every create, so no restored or leftover refresh starts playback.
        refreshPending = false;
        // Load the playlist
        if (!Audio191872_PlaylistManager.isLoading(this)) {
            // When the manager is idle, an expandable list is loaded from the saved JSON, and a
            // fixed list is built directly from the four resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio191872_track_types, R.array.Audio191872_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // maxAge stays 0 when the info dialog was open or a fetch was pending at save
                // time. Otherwise the next line sets it to one day.
                long maxAge = 0;
                if (!showingTrackInfo && !alwaysReuseCachedList) {
                    // Use cached playlist up to one day old (86400000 ms)
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                startLoadPlaylist(maxAge);
            } else {
                // Same key and modes as refreshPlaylist, but with the tracks attached here, so no
                // manager round trip is needed.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.playlistKey = "Audio191872/playlist_665620_495624_191872";
                pe = pe.withTracks(
                    this,
                    R.array.Audio191872_track_files,
                    R.array.Audio191872_track_titles,
                    R.array.Audio191872_track_descriptions,
                    R.array.Audio191872_track_types
                );
                pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
                pe.playlistMode = getPlaylistMode();
                pe.repeatMode = getRepeatMode();
                pe.className = this.getClass().getName();
                playlist = pe.build();
                updateList();
            }
        } else {
            // The manager is already busy, so its broadcast will bring the list. Only the flags
            // are set here: on a fresh start from resources, after recreation from the saved
            // state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio191872_track_types, R.array.Audio191872_track_files);
                needRefresh = playlistExpandable;
            }
            // A running expansion gets its spinner back so the user sees it is still working.
            if (Audio191872_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Adjust volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // Rotation of the default display at creation time, stored in displayRotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Color.WHITE makes applyColors use the toolbar theme's text colour until
        // onToolbarSwatchReady supplies one.
        applyColors(Color.WHITE);
    }

    /**
     * Called each time a managed dialog is shown, including after recreation. Dialog 2 is filled
     * from the trackInfo fields, and preparing dialog 3 starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section (artist, album, year, stream data, description) shows its heading, divider
        // and text only when its value is non-empty, and hides all three otherwise.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                // Title
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Artist
                View trackInfoArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View trackInfoArtistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView trackInfoArtistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (trackInfoArtistHeading != null) {
                        trackInfoArtistHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoArtistLine != null) {
                        trackInfoArtistLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoArtistView != null) {
                        trackInfoArtistView.setText(trackInfoArtist);
                        trackInfoArtistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoArtistHeading != null) {
                        trackInfoArtistHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoArtistLine != null) {
                        trackInfoArtistLine.setVisibility(View.GONE);
                    }
                    if (trackInfoArtistView != null) {
                        trackInfoArtistView.setVisibility(View.GONE);
                    }
                }
                // Album
                View trackInfoAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                View trackInfoAlbumLine = trackInfoView.findViewById(R.id.album_line);
                TextView trackInfoAlbumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (trackInfoAlbumHeading != null) {
                        trackInfoAlbumHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoAlbumLine != null) {
                        trackInfoAlbumLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoAlbumView != null) {
                        trackInfoAlbumView.setText(trackInfoAlbum);
                        trackInfoAlbumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoAlbumHeading != null) {
                        trackInfoAlbumHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoAlbumLine != null) {
                        trackInfoAlbumLine.setVisibility(View.GONE);
                    }
                    if (trackInfoAlbumView != null) {
                        trackInfoAlbumView.setVisibility(View.GONE);
                    }
                }
                // Year
                View trackInfoYearHeading = trackInfoView.findViewById(R.id.year_heading);
                View trackInfoYearLine = trackInfoView.findViewById(R.id.year_line);
                TextView trackInfoYearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (trackInfoYearHeading != null) {
                        trackInfoYearHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoYearLine != null) {
                        trackInfoYearLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoYearView != null) {
                        trackInfoYearView.setText(trackInfoYear);
                        trackInfoYearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoYearHeading != null) {
                        trackInfoYearHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoYearLine != null) {
                        trackInfoYearLine.setVisibility(View.GONE);
                    }
                    if (trackInfoYearView != null) {
                        trackInfoYearView.setVisibility(View.GONE);
                    }
                }
                // Shoutcast data
                View trackInfoShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View trackInfoShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView trackInfoShoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (trackInfoShoutcastHeading != null) {
                        trackInfoShoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoShoutcastLine != null) {
                        trackInfoShoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoShoutcastView != null) {
                        trackInfoShoutcastView.setText(trackInfoShoutcast);
                        trackInfoShoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoShoutcastHeading != null) {
                        trackInfoShoutcastHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoShoutcastLine != null) {
                        trackInfoShoutcastLine.setVisibility(View.GONE);
                    }
                    if (trackInfoShoutcastView != null) {
                        trackInfoShoutcastView.setVisibility(View.GONE);
                    }
                }
                // Description
                View trackInfoDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View trackInfoDescriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView trackInfoDescriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (trackInfoDescriptionHeading != null) {
                        trackInfoDescriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoDescriptionLine != null) {
                        trackInfoDescriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoDescriptionView != null) {
                        trackInfoDescriptionView.setText(trackInfoDescription);
                        trackInfoDescriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // scrollTo is posted so it runs after layout, when the description's
                            // height is known. trackInfoScrollY is 0 for a fresh dialog and the
                            // saved offset after rotation.
                            scrollView.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                }
                            );
                        }
                    }
                } else {
                    if (trackInfoDescriptionHeading != null) {
                        trackInfoDescriptionHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoDescriptionLine != null) {
                        trackInfoDescriptionLine.setVisibility(View.GONE);
                    }
                    if (trackInfoDescriptionView != null) {
                        trackInfoDescriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // With an item, live streams go to MetadataTask unless their url failed before.
            // Bundled assets go to AssetInfoTask and everything else to RemoteInfoTask. Each
            // success path removes dialog 3 and shows dialog 2.
            final AudioItem ai = pendingItem;
            if (ai != null) {
                // Live sources have stream metadata instead of file tags, so they take the
                // MetadataTask path.
                if (ai.source.isLive()) {
                     if (shouldFetchStreamInfo(ai.uri)) {
                        pendingItem = ai;
                        MetadataTask.ContentReceiver downloadCallback = new MetadataTask.ContentReceiver() {
                            @Override
                            public final void onReceiveContent(DownloadResult result) {
                                showTrackInfo(ai, result);
                            }

                            @Override
                            public final void failure(String url) {
                                // The failure callback only records the url, so later requests for
                                // it skip the fetch and show the item without stream data.
                                lastBadUrl = url;
                            }
                        };
                        MetadataTask metadataTask = new MetadataTask(downloadCallback);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(ai.uri);
                    } else {
                        showTrackInfo(ai, DownloadResult.empty());
                    }
                } else {
                    pendingItem = ai;
                    // Runs when tags arrive. The pending state is cleared and the fields filled
                    // before showDialog(2) so onPrepareDialog reads the new values. Null tags
                    // become "", which hides their sections.
                    TrackInfoTask.Listener infoCallback = new TrackInfoTask.Listener() {
                        @Override
                        public final void onTrackInfo(String title, String artist, String album, String year) {
                            removeDialog(3);
                            trackInfoTask = null;
                            pendingItem = null;
                            trackInfoTitle = ai.title;
                            trackInfoArtist = artist != null ? artist : "";
                            trackInfoAlbum = album != null ? album : "";
                            trackInfoYear = year != null ? year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = ai.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    // Assets are opened through the AssetManager, so their tags are read from a
                    // file descriptor instead of a url.
                    if (ai.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = ai.uri;
                            // With playlist folder "music" and uri "a.mp3" the file opened is
                            // "music/a.mp3". A null or empty folder leaves the uri as it is, and
                            // with no playlist Playlist.ASSET_FOLDER is used.
                            String folderName = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
                            if (folderName != null && !"".equals(folderName)) {
                                fileName = folderName+"/"+fileName;
                            }
                            // openFd throws IOException when the asset cannot be opened, for
                            // example when it is missing.
                            assetTask.execute(getAssets().openFd(fileName));
                        } catch (IOException e) {
                            // On failure the pending state is cleared before the runnable that
                            // opens the info page with the item's own title and description is
                            // posted, so a rotation does not retry the fetch.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        trackInfoTitle = ai.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = ai.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        // Anything neither live nor an asset has its tags fetched from its uri in
                        // the background.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(infoCallback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(ai.uri);
                    }
                }
            } else {
                // With no pending item, for example after the fetch was cancelled, only
                // the runnable that removes the progress dialog and shows
                // unable_to_get_track_info is posted.
                if (handler != null) {
                    // Posted so the dialog removal and toast run after the current dialog
                    // preparation has finished.
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                            Toast.makeText(Audio191872.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Creates the two managed dialogs: 2, an alert wrapping the track info layout, and 3, an
     * indeterminate progress dialog. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2 :
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's child views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int button) {
                            // Clearing the flag on OK or cancel stops onCreate from treating a
                            // later recreation as "info open" and keeps the dialog from being
                            // refilled.
                            showingTrackInfo = false;
                        }
                    }
                )
                .setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }
                )
                .create();
                break;

            case 3 :
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling while a fetch runs stops the task and clears the pending
                            // item, so its callback cannot reopen the info dialog.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingItem = null;
                                removeDialog(3);
                            }
                        }
                    }
                );
                break;

            default :
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Code 50 is the answer from the write-settings screen. If granted, the stored request resumes
     * through startSoundRequest, which may still ask for storage permission. If not, the pending
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1) {
                    if (pendingTrackIndex != -1) {
                        startSoundRequest(permissionRequestCode, pendingTrackIndex);
                    }
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 match the codes startSoundRequest uses. Other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults, as when the request is interrupted, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared on every path, including codes handled by the superclass.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop need a service instance.
     * Prev and next fall back to moving the local cursor when the service is not playing this
     * list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands this playlist to the service first, so pressing play
                    // switches the player over from any other list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentIndex = 0;
                    if (playlist != null) {
                        currentIndex = playlist.getCurrentIndex();
                    }
                    // Sends getCurrentIndex, or 0 when there is no playlist.
                    i.putExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.TRACK_INDEX", currentIndex);
                    i.putExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.PLAYER_TYPE", 0);
                    startService(i);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, prev goes to the service. Otherwise only the
                // local cursor moves and the rows are redrawn, and nothing plays.
                if (isCurrentPlaylist()) {
                    Intent i = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylist()) {
                   Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(i);
                } else {
                     if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes based on the saved preference, not on the list's
                // field, and shows a toast for the new state.
                Playlist.PlaylistMode mode = getPlaylistMode();
                if (mode == Playlist.PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(
                        Playlist.PlaylistMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on)
                    );
                } else {
                    setShuffleMode(
                        Playlist.PlaylistMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off)
                    );
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF :
                        setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song)
                        );
                        break;
                    case ONE_TRACK :
                        setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs)
                        );
                        break;
                    case ALL_TRACKS :
                        setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off)
                        );
                        break;
                }
            }
        }
    }

    /**
     * Context items carry the track index as item id and the action as group id: 1 to 3 set a
     * sound, 4 share, 6 info, 11 and 12 download, 13 cancel a download, 14 and 15 play, 16 pause,
     * 17 stop, 18 rewind to 0 and 19 delete the cached file. Unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 carries no track, so it is passed straight to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1 :
                    if (showRingtoneOption) {
                        // The write-settings permission is checked first.
                        // startWriteSettingsRequest later resumes into startSoundRequest with the
                        // same code and index.
                        if (canWriteSettings()) {
                            startSoundRequest(1, trackIndex);
                        } else {
                            startWriteSettingsRequest(1, trackIndex);
                        }
                    }
                    break;

                case 2 :
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            startSoundRequest(2, trackIndex);
                        } else {
                            startWriteSettingsRequest(2, trackIndex);
                        }
                    }
                    break;

                case 3 :
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            startSoundRequest(3, trackIndex);
                        } else {
                            startWriteSettingsRequest(3, trackIndex);
                        }
                    }
                    break;

                case 4 :
                    if (showShareOption) {
                        AudioItem audioItem = null;
                        String message = null;
                        Intent sharingIntent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                message = buildTrackLabel(audioItem);
                                // Falls back to "listening to" with the app label when the track
                                // label comes out empty.
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                                }
                                sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sharingIntent != null) {
                            startActivity(sharingIntent);
                        }
                    }
                    break;

                case 6 : {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            // showDialog(3) shows the progress dialog, and onPrepareDialog then
                            // starts the fetch for pendingItem.
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 11 : {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Live and non-downloadable items are skipped. A bound cache service
                            // is called directly; otherwise a DOWNLOAD intent starts it. The third
                            // argument and the AUTOPLAY extra are true here and false for group
                            // 12.
                            if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true);
                                } else {
                                    Intent i = new Intent("com.VelvoRo.CantosdeColeiroMateiro.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    i.putExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.FROM_URI", audioItem.uri);
                                    i.putExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.AUTOPLAY", true);
                                    startService(i);
                                }
                            }
                        }
                    }
                    break;
                }
                case 12 : {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, false);
                                } else {
                                    Intent i = new Intent("com.VelvoRo.CantosdeColeiroMateiro.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    i.putExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.FROM_URI", audioItem.uri);
                                    i.putExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.AUTOPLAY", false);
                                    startService(i);
                                }
                            }
                        }
                    }
                    break;
                }
                case 13 : {
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                case 14 :
                    playTrack(trackIndex);
                    break;

                case 15 :
                    playTrack(trackIndex);
                    break;

                case 16 : {
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        // Acts only when the service plays this list and the chosen row is its
                        // current track. Any other row is ignored.
                        boolean isCurrentPlaylist = (
                            playlist.isSameAs(servicePlaylist) &&
                            playlist.isCurrent(trackIndex)
                        );
                        if (isCurrentPlaylist) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(i);
                        }
                    }
                    break;
                }
                case 17 : {
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean isCurrentPlaylist = (
                            playlist.isSameAs(servicePlaylist) &&
                            playlist.isCurrent(trackIndex)
                        );
                        if (isCurrentPlaylist) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(i);
                        }
                    }
                    break;
                }
                case 18 : {
                    if (audioService != null && playlist != null) {
                        boolean libraryChanged = false;
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean isCurrentPlaylist = (
                            playlist.isSameAs(servicePlaylist) &&
                            playlist.isCurrent(trackIndex)
                        );
                        // For the current track, the player seeks to 0 and the cached progress is
                        // zeroed. For another track only the saved progress is zeroed, which needs
                        // the cache service. The list is redrawn only when something changed.
                        if (isCurrentPlaylist) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getTrackUri(trackIndex), 0);
                            }
                            libraryChanged = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getTrackUri(trackIndex), 0);
                            libraryChanged = true;
                        }
                        if (libraryChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                // Deletes through the bound service when present, and otherwise
                                // through a DELETE intent that starts AudioCacheService.
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent i = new Intent("com.VelvoRo.CantosdeColeiroMateiro.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.FROM_URI", audioItem.uri);
                                startService(i);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the options menu, pins or removes the share action, and keeps the refresh item only
     * for expandable lists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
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
        // Now that refreshItem exists, a spinner requested earlier is finally shown.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass's three-argument overload finishes the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries from the saved preferences every time the menu opens, so they
     * follow changes made with the buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem subMenu = menu.findItem(R.id.shuffle_mode);
        if (subMenu != null) {
            SubMenu sub = subMenu.getSubMenu();
            if (sub != null) {
                int menuItemId;
                if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    menuItemId = R.id.shuffle_mode_off;
                } else {
                    menuItemId = R.id.shuffle_mode_on;
                }
                MenuItem item = sub.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        subMenu = menu.findItem(R.id.repeat_mode);
        if (subMenu != null) {
            SubMenu sub = subMenu.getSubMenu();
            if (sub != null) {
                int menuItemId;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = sub.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles share, stop, refresh, the mode entries and goto_current_track. Unhandled items fall
     * through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int id = item.getItemId();
        if (id == R.id.share) {
            handled = true;
            String message = "";
            // A prepared service supplies the text: its now-playing text unless empty or no_track,
            // with a stream's uri appended after a space. For example "Live FM" on a stream gives
            // "listening to Live FM" followed by the url.
            if (audioService != null && audioService.isPrepared()) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isStream()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += audioItem.uri;
                }
            } else if (playlist != null) {
                // With no prepared service, the local current track's label from buildTrackLabel
                // is used when one is current.
                if (playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    message = buildTrackLabel(audioItem);
                }
            }
            // With nothing else, the share text falls back to "listening to" with the app label.
            if (message.length() == 0) {
                message = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
            }
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(sharingIntent);
        } else if (id == R.id.stop) {
            handled = true;
            if (audioService != null) {
                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.refresh) {
            handled = true;
            // The scroll position is saved before the refresh, so updateList can restore it once
            // the expanded list arrives.
            saveListState();
            refreshPlaylist();
        } else if (id == R.id.shuffle_mode_on) {
            // The shuffle entries leave handled false, so the superclass also receives them after
            // the mode is set.
            setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
        } else if (id == R.id.goto_current_track) {
            handled = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and player state on every pause, and resets configChanging.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        configChanging = false;
    }

    /**
     * Negative positions from the adapter are ignored. Any other position starts that track.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * Builds the per-row menu with the row index as item id and the action as group id, matching
     * onContextItemSelected. The info entry appears only for a non-null item.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs a phone radio, matching the check in setAsSound.
                if (showRingtoneOption && hasPhoneService()) {
                    menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (showNotificationOption) {
                    menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (showAlarmOption) {
                    menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (showShareOption) {
                    menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Binds AudioService with a START action unless already bound or binding, then registers the
     * three receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceStarting stops a second bind while the first connection is still pending.
        if (!serviceBound) {
            if (!serviceStarting) {
                serviceStarting = true;
                Intent bindIntent = new Intent("com.VelvoRo.CantosdeColeiroMateiro.audio.action.START", null, this, AudioService.class);
                bindIntent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.PLAYER_TYPE", 0);
                bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // Each receiver is created and registered only when its field is null, and onStop nulls it
        // after unregistering, so each one is registered at most once at a time.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.VelvoRo.CantosdeColeiroMateiro.broadcast.STATE_CHANGED");
            filter.addAction("com.VelvoRo.CantosdeColeiroMateiro.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.VelvoRo.CantosdeColeiroMateiro.broadcast.POSITION_CHANGED");
            filter.addAction("com.VelvoRo.CantosdeColeiroMateiro.broadcast.TRACK_CHANGED");
            filter.addAction("com.VelvoRo.CantosdeColeiroMateiro.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.VelvoRo.CantosdeColeiroMateiro.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.VelvoRo.CantosdeColeiroMateiro.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.VelvoRo.CantosdeColeiroMateiro.Audio191872.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.VelvoRo.CantosdeColeiroMateiro.Audio191872.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.VelvoRo.CantosdeColeiroMateiro.Audio191872.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.VelvoRo.CantosdeColeiroMateiro.Audio191872.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.VelvoRo.CantosdeColeiroMateiro.Audio191872.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // Runs with whatever service reference is still held. onServiceConnected refreshes the bar
        // again when binding completes.
        updateSeekBar();
    }

    /**
     * Undoes onStart: saves an expandable list, cancels the cache sweep, unbinds, unregisters the
     * receivers, drops cached views and ends the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Skipped while the manager is already saving, so two saves of the same file do not
        // overlap.
        if (playlistExpandable && !Audio191872_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSweepTask != null) {
            cacheSweepTask.cancel(true);
            cacheSweepTask = null;
        }
        // Unbinds if bound or still binding. Both flags are cleared so the next onStart binds
        // again.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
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
        // The cached views are dropped so the lazy lookups find them again after a restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * Cancels any running info fetch, clears the pending item and service reference, and stops the
     * blink so its timer no longer touches the view.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * Keys match those read back in onCreate. The pending item is written only when present.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read live from the dialog's scroll view while it is shown.
        // Otherwise the key is not written and onCreate falls back to 0.
        if (showingTrackInfo &&  trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Only for expandable lists: an EXPANDED status triggers a fresh expansion, and SAVED reloads
     * the file with a one-day maxAge. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio191872_PlaylistManager.getStatus(this);
            // The status is read from the manager at the moment of restart.
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = DateUtils.DAY_IN_MILLIS;  // Use cached playlist up to one day old
                startLoadPlaylist(maxAge);
            }
        }
    }

    /**
     * Runs during a configuration-change recreation, so configChanging is true from here until the
     * next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Asks the shared navigation helper with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return (navigationHelper.isReachable(this, "material"));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A white swatch leaves the controls' background as it is. The text colour is applied either
     * way, and white there means the theme colour in applyColors.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrant, int vibrantTextColor) {
        if (vibrant != Color.WHITE) {
            toolbarColor = vibrant;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(vibrantTextColor);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

}
