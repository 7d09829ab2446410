/*
 * Shows a playlist of audio tracks with a control bar and drives playback through a bound
 * AudioService. onCreate builds the Playlist straight from resource arrays, or asks
 * Audio191874_PlaylistManager to load or expand a saved copy; that answer returns later as a
 * broadcast to PlaylistManagerReceiver. onStart binds the service and registers three receivers,
 * and onStop undoes both. The activity and the service can share one Playlist object, found with
 * isSameAs, and the seek bar, play and pause buttons, title and blinking time follow the service's
 * state broadcasts. Shuffle and repeat modes are stored in SharedPreferences and pushed to both
 * playlists, while per-track context actions lead to the track info dialogs, ringtone setting
 * behind a permission chain, sharing and cache downloads.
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

/**
 * Because it implements both PlaylistAdapter callbacks, refreshPlaylistView can pass the activity
 * itself to the adapter. Row taps then arrive in onItemClick and row context menus in
 * onCreateTrackContextMenu, and onClick serves every button in the control bar.
 */
public class Audio191874 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackSelectListener, PlaylistAdapter.ContextMenuListener {
    //Display constants
    private int toolbarColor;

    // Menu options fields
    private boolean ringtoneMenuEnabled = true;
    /**
     * These flags, with ringtoneMenuEnabled above, each decide whether one context menu entry is
     * added in onCreateTrackContextMenu. onContextItemSelected checks the same flag again before
     * acting, and shareActionEnabled decides whether the toolbar share item stays in
     * onCreateOptionsMenu.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private static boolean autoPlayEnabled = true;
    /**
     * Static, so every instance of this activity shares one helper. isParentReachable is its only
     * caller here.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

    // Status text
    private String statusText;
    /**
     * Cached view that setTrackTitle finds on its first use. playTrack and onStop set it back to
     * null, and updateSeekBar writes the service's now-playing text only while it is null, so
     * clearing it forces the title to refresh on the next update.
     */
    private TextView trackTitleView;

    //App label id
    int appLabelId = -1;

    // Tints for the player controls
    private int activeTint = 0xdfffffff;
    /**
     * Both tints are replaced in onCreate by applyToolbarTint(-1) before any indicator is drawn.
     * Active covers the play, pause, prev and next buttons, the title, the times and indicators
     * that are switched on; inactive covers indicators that are off.
     */
    private int inactiveTint = 0xdfffffff;

    // Binding to the audio service
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is requested, before the connection arrives, so a second onStart does
     * not bind twice. onStop unbinds when either this flag or serviceBound is set and then clears
     * both.
     */
    private boolean serviceStarted = false;
    private AudioService audioService;
    /**
     * Shared by the bind calls in onStart and playTrack. On connect it fills audioService and
     * reconciles the activity's playlist with the one the service already holds.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Both connections expect the binder to be a ServiceBinder whose serviceReference
            // holds the service. Any other binder throws ClassCastException.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // serviceBound and audioService must be set before updateSeekBar, which does nothing
            // useful without a service.
            serviceBound = true;

            // Nothing can be shown before the connection exists, so the seek bar, times and
            // buttons are refreshed here with the service's current position.
            updateSeekBar();

            // Restores the blinking time after the activity returns while the service is paused,
            // because the Paused broadcast that normally starts the blinker may have been missed.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) blinker.start();
            }

            // Three cases. If the service holds no tracks, it takes ours. If it holds the same
            // playlist, ours is swapped for its copy. If it holds a different playlist, the
            // service is left to play it and this activity keeps its own list.
            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist == null || newPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Each time this activity hands a playlist to the service it resets startIndex
                    // to 0 and turns autoplay off. Playback then starts only through an explicit
                    // play intent carrying TRACK_INDEX.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(newPlaylist)) {
                    // Use the service's copy of the playlist because it has the current play index and state.
                    playlist = newPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(newPlaylist);
                    }
                }
                // A pending refresh starts track 0 now that the service exists. The flag is
                // cleared so the start happens once.
                if (pendingPlaylistRefresh) {
                    playTrack(0);
                    pendingPlaylistRefresh = false;
                }
            }

            // Always set the shuffle and repeat modes because this activity might have restarted
            // while the service was still running.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here. The next onStart binds again only when
            // serviceStarted is also false, which onStop arranges.
            serviceBound = false;
        }
    };

    // Cache service support
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheSyncTask;
    private AudioCacheStore cacheStore;
    /**
     * Casts the binder the same way as the audio connection. On connect it points the cache
     * service at the data file for this playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            cacheService.switchCache("Audio191874_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // A cache store kept for the lost service is dropped with it.
            cacheStore = null;
        }
    };

    // These flags control what happens when resuming the activity.
    private boolean playlistExpandable;

    // Set when the activity is kept across a configuration change
    private boolean instanceRetained;

    // Audio player service
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is created and registered in onStart only while its field is null. onStop
     * unregisters it and sets the field back to null, so the pair stays balanced across start and
     * stop cycles.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    // Start playing from the top once the playlist view is refreshed
    private boolean pendingPlaylistRefresh;

    // Playlist view state
    protected RecyclerView recyclerView;
    /**
     * savePlaylistState reads the first fully visible row from this layout manager, and
     * refreshPlaylistView scrolls back to it later.
     */
    protected LinearLayoutManager layoutManager;

    // Playlist
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The activity's current list. It is replaced by the service's copy in onServiceConnected when
     * both match, and by the playlist manager's copy on PLAYLIST_LOADED and PLAYLIST_EXPANDED
     * broadcasts.
     */
    private Playlist playlist;

    // Menu options state
    private MenuItem refreshMenuItem;
    /**
     * refreshMenuItem is non-null only when onCreateOptionsMenu kept the refresh entry, that is,
     * when refreshActionNeeded is true. showLoadingIndicator and hideLoadingIndicator swap its
     * action view.
     */
    private boolean refreshActionNeeded;

    // App bar state
    private boolean progressPending;

    // Player type
    private PlayerType playerType = PlayerType.STREAM;

    // Blinks the current time while playback is paused
    private boolean blinkVisible = false;
    /**
     * Each tick flips blinkVisible, so the current time view alternates between shown and hidden.
     * The blinker starts on a Paused state, and the Preparing, Playing and Stopped cases stop it
     * and force the view visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Ticks that arrive before the time view has been looked up are ignored, and
            // blinkVisible does not change on them.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Seek bar progress updater
    private final Handler handler = new Handler();
    /**
     * Views cached by their lookup helpers. onStop clears seekBar and trackTitleView.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton, pauseButton;
    /**
     * Self-rescheduling poll for the playback position. It runs once per second while the service
     * reports playing and ends on the first tick after playback stops, after audioService becomes
     * null, or after onStop has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // When the service reports -1 as its position, the label is reset to "0:00"
                    // instead of being formatted from -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Repeat only if the audio service is still playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Display rotation taken in onCreate. It stays -1 when no default display is returned.
     */
    private int lastRotation = -1;


    // ----------------------------------------------------------------
    // Abstract methods required by the AndromoActivity base class
    // ----------------------------------------------------------------
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // ----------------------------------------------------------------
    // Overridden methods to handle lifecycle states
    // ----------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup order matters. The control bar must be inflated before its buttons are looked up,
        // the recycler and layout manager must exist before any playlist is shown, and
        // applyToolbarTint runs last so it can find all the views to tint.
        super.onCreate(savedInstanceState);

        //Set activity title
        setToolbarTitle(R.string.Audio191874_activity_title);

        // Inflate the music controls into their stub
        ViewStub genericStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is optional, so a layout without it leaves the control bar out and the
        // findViewById lookups below return null.
        if (genericStub != null) {
            genericStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated root keeps the id from its own layout rather than
            // taking the stub's.
            genericStub.setInflatedId(View.NO_ID);
            View contentView = genericStub.inflate();
            if (contentView == null) {
                // If inflation gives no view, the stub is hidden so it takes no space.
                genericStub.setVisibility(View.GONE);
            }
        }

        //Setup Music Control buttons if specified in the layout
        if (playButton == null) {
            // Only the play and pause lookups check for null first, because updatePlayPauseButtons
            // also fills these fields lazily. The prev, next and indicator buttons below only need
            // a listener.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Prev, next and the two mode indicators all share this activity as their listener.
        // onClick tells them apart by view id.
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Shuffle indicator
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Repeat indicator
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Initialize the list view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes then do not resize the RecyclerView, which saves a layout pass when the
        // adapter calls notifyDataSetChanged.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the app label id as not yet read. It is later passed to AppLabels.getLabel
        // for the share fallback text.
        if (appLabelId == -1) {
            appLabelId = AppLabels.getDefaultColor(this);
        }

        boolean dialogOnScreen = false; // true if a track info dialog was showing or being prepared
        // Restores the dialog state written by onSaveInstanceState, read with the same keys. A
        // null bundle leaves the fields at their defaults.
        if (savedInstanceState != null) {
            // Get any pending track info dialog state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key is used exactly as onSaveInstanceState writes it, so a live URL that failed
            // before is not queried again after recreation.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Either a fetch in progress or a dialog already shown counts as a dialog on screen.
            // Either one makes the playlist load below use a maximum age of 0.
            dialogOnScreen = gettingTrackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Get the status text (if it was saved) and place it in the display
            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle also stores the text back into statusText, so the title survives the
            // next save.
            if (statusText != null) setTrackTitle(statusText);

            // Get any pending progress state
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Cleared on every create, so no earlier request to start from the top carries over.
        pendingPlaylistRefresh = false;

        // The manager is already loading or expanding, so no new request is sent and its broadcast
        // will deliver the list. Only a fresh start has to work out the expandable flag, because a
        // restored bundle already holds it.
        if (Audio191874_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio191874_track_types, R.array.Audio191874_track_files);
                refreshActionNeeded = playlistExpandable;
            }

            // If we're expanding the list, show the progress indicator.
            if (Audio191874_PlaylistManager.isExpanding(this)) {
                // Only the expanding case shows progress here. Loading from the saved file shows
                // no indicator.
                showLoadingIndicator();
            }
        } else {
            // With the manager idle, an expandable playlist is read from the saved JSON file
            // through the manager, and any other playlist is built at once from the resource
            // arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio191874_track_types, R.array.Audio191874_track_files);
            if (playlistExpandable) {
                refreshActionNeeded = true;
                // The limit is 24 hours. While a track info dialog is up or pending, 0 is passed
                // instead.
                loadPlaylist(!showingTrackInfo && !dialogOnScreen ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Get the playlist from the resources and show it in the list.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // expandPlaylist sets the same key when it builds its expander.
                expander.playlistKey = "Audio191874/playlist_665620_495624_191874";
                Playlist.PlaylistExpander tracksExpander = expander.withTracks(
                        this, R.array.Audio191874_track_files, R.array.Audio191874_track_titles,
                        R.array.Audio191874_track_descriptions, R.array.Audio191874_track_types);
                // The shuffle and repeat modes come from saved preferences, so a newly built list
                // starts in the modes the user last picked.
                tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksExpander.playlistMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.className = getClass().getName();
                // Built on the UI thread and shown right away. No manager broadcast is involved on
                // this path.
                playlist = tracksExpander.build();
                refreshPlaylistView();
            }
        }

        // Volume buttons control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Create the ad view
        AdLoader.load(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Layout condition
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // getRotation gives one of the Surface rotation constants.
            lastRotation = display.getRotation();
        }

        // Update the view
        applyToolbarTint(-1);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * -1 means no background swatch, so the control bar keeps its color. The foreground tint is
     * still applied, and when it is -1 too, the theme default is used.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTint(foregroundColor);
    }

    @Override
    protected boolean isParentReachable() {return parentChecker.isReachable(this, "material");}

    @Override
    public String[] getParentClassNamesArray() {return getResources().getStringArray(R.array.activity_000_classes);}

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    /**
     * Cancels a pending track info fetch and drops its item so a later dialog 3 cannot pick it up.
     * The blinker is stopped so its runnable no longer touches this activity's views.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        if (blinker != null) blinker.stop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        // The layout must contain the recycler view, because onCreate calls methods on it without
        // a null check.
        setContentView(R.layout.audio_main);
    }

    /**
     * Turns a RingtoneManager type into its user-facing name for error toasts. setAsRingtone
     * passes only the three types handled here, and any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneSoundType;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            ringtoneSoundType =  getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            ringtoneSoundType = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            ringtoneSoundType = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return ringtoneSoundType;
    }

    /**
     * Marks position as current on the local list even when nothing can play. Playback starts only
     * when the adapter has an item there and audioService is set; the play intent carries the
     * index, and starting the service keeps it running after onStop unbinds.
     */
    private void playTrack(int position) {
        if (playlist != null) playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read from the adapter rather than from the playlist, so an index outside the
        // adapter's list plays nothing.
        AudioItem item = (adapter != null ? adapter.getItem(position) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // Start the service so it can play in the background
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes the next updateSeekBar write the new track's
            // now-playing text.
            trackTitleView = null;
            // If the connection was lost while audioService was still set, the same play intent is
            // used to bind again. Otherwise the control bar is refreshed at once.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * statusText is updated even when the layout has no title view, so onSaveInstanceState still
     * keeps the latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * True only when a service is attached and plays the list shown here. Most controls use it to
     * decide between sending commands to the service and moving the local selection.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Managed dialogs. Id 2 is the track info page and id 3 the indeterminate progress shown while
     * the info is fetched. The platform creates each once and calls onPrepareDialog on every
     * showDialog, and removeDialog(3) drops the progress dialog so it is built fresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
                // its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                // OK and cancel both clear the flag, so a later save does not
                                // reopen the page after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch so showTrackInfo never runs for
                // it. Nothing is done when no task is pending.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For dialog 2 it copies the trackInfo fields into the page; each optional section shows its
     * heading, divider and text only when its string is non-empty, and hides all three otherwise.
     * For dialog 3 it starts the fetch for gettingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled unless showingTrackInfo is set, which showTrackInfo does just
            // before calling showDialog(2).
            if (showingTrackInfo && trackInfoView != null) {
                // Grab the title and put it in the dialog
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // An empty or null title falls back to the track_has_no_title text, so the
                    // title row is never blank.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text.setText(trackInfoTitle);
                    } else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Grab the artists and put them in the dialog
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View divider =  trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, the trackInfoShoutcast text and description all use the
                // same show-or-hide pattern. setTrackInfo always empties artist, album and year,
                // so those three sections stay hidden unless restored text says otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                // Get album and put it in the dialog
                heading = trackInfoView.findViewById(R.id.album_heading);
                divider =  trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                // Get year and put it in the dialog
                heading = trackInfoView.findViewById(R.id.year_heading);
                divider =  trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                // Get shoutcast data and put it in the dialog
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider =  trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                // Get description and put it in the dialog
                heading = trackInfoView.findViewById(R.id.description_heading);
                divider =  trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // The scroll is posted because the ScrollView has not been laid out yet
                        // during prepare. trackInfoScrollY comes from the saved bundle, or is 0
                        // for newly fetched info.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // With dialog 3 about to show, the fetch for gettingTrackInfoItem starts here. A live
            // item is queried only when its URL differs from lastBadUrl; otherwise the page opens
            // at once with an empty result.
            final AudioItem item = gettingTrackInfoItem;
            // A live stream is asked for its metadata. A plain item gets asset info when it is an
            // asset and remote info otherwise. Each path ends in showTrackInfo, which closes this
            // dialog.
            if (item != null) {
                if (item.source.isLive()) {
                    if (shouldFetchStreamInfo(item.uri)) {
                        gettingTrackInfoItem = item;
                        // Both callbacks end in showTrackInfo. A failure stores the URL in
                        // lastBadUrl first, so shouldFetchStreamInfo returns false for that stream
                        // from then on.
                        MetadataTask.ContentReceiver receiver = new MetadataTask.ContentReceiver() {
                            @Override
                            public final void onReceiveContent(DownloadResult result) {
                                showTrackInfo(item, result);
                            }

                            @Override
                            public final void failure(String url) {
                                // Remembered so the same stream is not asked again.
                                lastBadUrl = url;
                                // A null result makes setTrackInfo show only the item's own title
                                // and description.
                                onReceiveContent(null);
                            }
                        };
                        MetadataTask metadataTask = new MetadataTask(receiver);
                        // The task is stored so the dialog's cancel listener and onDestroy can
                        // cancel it.
                        trackInfoTask = metadataTask;
                        metadataTask.execute(item.uri);
                    } else {
                        // Skips the network for a stream that failed before or has no URL, and
                        // opens the page with only the item's own data.
                        showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    gettingTrackInfoItem = item;
                    DownloadReceiver receiver = new DownloadReceiver() {
                        @Override
                        public final void onReceiveDownload(DownloadResult result) {
                            showTrackInfo(item, result);
                        }
                    };
                    // Asset paths are built relative to the playlist folder, or to
                    // Playlist.ASSET_FOLDER when there is no playlist. For example, folder "audio"
                    // and uri "a.mp3" open "audio/a.mp3", while a null or empty folder opens the
                    // bare uri.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(receiver);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            // openFd throws IOException when the file can't be opened, for example
                            // when it is missing.
                            assetTask.execute(getAssets().openFd(fileName));
                        } catch (IOException e) {
                            // On failure the page still opens with empty info. The call is posted,
                            // so it runs after this prepare returns.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, DownloadResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Any item that is neither live nor an asset is treated as a remote file
                        // and fetched from its uri.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(receiver);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                }
            } else {
                // With no item there is nothing to fetch. Posting the removal lets showDialog
                // finish preparing before dialog 3 is taken down.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    // Track info page data
    int trackInfoScrollY;
    /**
     * Texts shown by dialog 2. setTrackInfo fills them, and onSaveInstanceState and onCreate carry
     * them across recreation under matching keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Null until dialog 2 is created for the first time.
     */
    private View trackInfoView;

    // Track info dialog state
    AudioItem gettingTrackInfoItem;
    /**
     * gettingTrackInfoItem is non-null while a fetch is wanted or running; a restored non-null
     * value makes onCreate treat the dialog as on screen. trackInfoTask is the running fetch, kept
     * so it can be cancelled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * volatile, so a write made on one thread is seen by a read on another.
     */
    volatile String lastBadUrl;
    boolean showingTrackInfo;

    /**
     * Clears the fetch state at once, then does the UI work through handler. The handler was
     * created with the activity on the main thread, so a result from a background callback still
     * touches dialogs on that thread. The steps are ordered: the progress dialog goes away, the
     * fields are filled, the scroll resets, and then dialog 2 is shown.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // Remove the progress dialog
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, result);
                    // A new result always opens at the top. Only a restored page uses a saved
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * True only for a non-null URL that differs from lastBadUrl. A null URL gives false, so a
     * live item without a URL skips the metadata fetch.
     */
    private boolean shouldFetchStreamInfo(String url) {
        return (url != null && !url.equals(lastBadUrl));
    }

    /**
     * Fills the dialog fields from the item and the fetch result. A null result, or the shared
     * DownloadResult.empty() instance (compared by identity), keeps only the item's title and
     * clears the trackInfoShoutcast text. For example, title "Morning" with stream title "Track 5"
     * becomes "Morning", two line separators, then "Track 5".
     */
    private void setTrackInfo(AudioItem item, DownloadResult result) {
        if (result != null && result != DownloadResult.empty()) {
            String separator = System.getProperty("line.separator");
            if (result.getStreamTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + result.getStreamTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A non-zero status selects the online text. The listener counts and bitrate are put
            // into their format strings one per line, using the platform line separator.
            trackInfoShoutcast = (result.status != 0 ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline))
                    + separator
                    + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                    + separator
                    + getString(R.string.metadata_peak_listeners, result.peakListeners)
                    + separator
                    + getString(R.string.metadata_max_listeners, result.maxListeners)
                    + separator
                    + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // The fetch results shown here carry no artist, album or year, so these sections end up
        // hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Builds the toolbar menu from its resource, then removes the entries this activity does not
     * use. It also picks up a progress indicator that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        //Setup menu
        if (shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                // The share item is always shown as an action button with this activity's own
                // icon.
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    //Method to set menu item to an action button
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    //Set menu to our own icon
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Display the refresh action.
        if (refreshActionNeeded) {
            // The refresh item reference is kept only when it is needed. Otherwise it is removed
            // from the menu and the field is cleared, so the loading indicator has no item to
            // attach to.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A showLoadingIndicator call made before the menu existed only set progressPending.
            // Now that the item exists, it is applied.
            if (progressPending) {
                showLoadingIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // Applies the stored shuffle and repeat modes to the indicators.
    private void updateModeIndicators() {
        // Reads both modes from preferences rather than from the playlist, so the indicators match
        // what the next playlist build will use.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Only SHUFFLE gets the active tint, and it keeps the drawable already set. SEQUENTIAL and any
     * other mode reset the shuffle drawable and use the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    // Must be called from the UI thread.
    private void setShuffleMode(Playlist.PlaylistMode mode, String message) {
        // Sets the mode on the local list, and shuffles it when the new mode is SHUFFLE. Switching
        // to SEQUENTIAL does not reorder anything here.
        if (playlist != null) {
            playlist.playlistMode = mode;

            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        } else {
            serviceList = null;
        }
        if (serviceList != null) {
            // Only reshuffle the service playlist if it doesn't share its tracks with ours.
            serviceList.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE && (playlist == null || !serviceList.sharesTracksWith(playlist))) {
                serviceList.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // Save the shuffle mode
        SharedPreferences preferences = getSharedPreferences("com.VelvoRo.CantosdeColeiroMateiro.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Toasts only for a non-empty message. The menu path passes null and stays silent, while
        // the indicator toggle passes its on or off text.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * A missing key reads as SEQUENTIAL. A stored name that is not a PlaylistMode constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode playlistMode = null;

        SharedPreferences preferences = getSharedPreferences("com.VelvoRo.CantosdeColeiroMateiro.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            playlistMode = Playlist.PlaylistMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }

        // Fall back to the playlist or the service version.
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

    // Must be called from the UI thread.
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // OFF and any other mode show the plain repeat drawable with the inactive tint. ONE_TRACK
        // switches to the repeat-one drawable, and ONE_TRACK and ALL_TRACKS both end with the
        // active tint.
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    // Must be called from the UI thread.
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The mode goes to the service and to the local list separately, because the two may be
        // different Playlist objects.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // Save the repeat mode
        SharedPreferences preferences = getSharedPreferences("com.VelvoRo.CantosdeColeiroMateiro.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Works like getShuffleMode, with OFF as the default. An unknown stored name also makes
     * valueOf throw here.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getSharedPreferences("com.VelvoRo.CantosdeColeiroMateiro.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // Fall back to the playlist or the service version.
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
     * Checks the submenu entry that matches each stored mode. Any shuffle mode other than
     * SEQUENTIAL checks the on entry, and an unexpected repeat mode falls through to off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaylistMode mode = getShuffleMode();

                MenuItem item = subMenu.findItem(mode == Playlist.PlaylistMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        subMenuItem = menu.findItem(R.id.repeat_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();

                int id;
                switch (mode) {
                default:
                case OFF:
                    id = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                }

                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each action is added with its action code as the group id and the playlist index as the item
     * id, which is how onContextItemSelected decodes the choice. An invalid index adds nothing,
     * and a missing item keeps the other entries but gets a generic header and no track info
     * entry.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs telephony. Notification and alarm sounds do not.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Writes the first fully visible row, plus the playlist's player state and current index, to
     * this activity's private preferences. refreshPlaylistView reads listIndex to scroll back.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            // Save the index of the first visible item in the list view
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // With no fully visible row, for example an empty list, position 0 is stored.
            if (index == RecyclerView.NO_POSITION) index = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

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
     * Every key written here is read back in onCreate with the same name. Changing one side
     * without the other loses that piece of state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is written only when present. On restore, getParcelable then returns null,
        // which means no fetch was pending.
        if (gettingTrackInfoItem != null) outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while the page is showing; otherwise the stored
        // trackInfoScrollY is saved.
        if (showingTrackInfo && trackInfoView != null) {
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

        // Save the progress display mode (on/off)
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the app bar status text
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Only expandable playlists are refreshed on return. A list the manager reports as EXPANDED is
     * expanded again, and a SAVED one is reloaded if its file is less than a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio191874_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The platform calls this after onPause during a configuration change, so the value set
        // here is not reset by onPause before the activity is destroyed.
        instanceRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here keeps the scroll position and current track even if the process is killed
        // after leaving the screen.
        savePlaylistState();
        instanceRetained = false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Refreshed on each start, so a preference changed elsewhere takes effect when the screen
        // returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service and automatically start it if it is not already running.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.VelvoRo.CantosdeColeiroMateiro.audio.action.START", null, this, AudioService.class);
            // The player type extra is sent as 0 here, not as the playerType field read just
            // above.
            intent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register this activity to receive audio service broadcast events.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.VelvoRo.CantosdeColeiroMateiro.broadcast.STATE_CHANGED");
            filter.addAction("com.VelvoRo.CantosdeColeiroMateiro.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.VelvoRo.CantosdeColeiroMateiro.broadcast.POSITION_CHANGED");
            filter.addAction("com.VelvoRo.CantosdeColeiroMateiro.broadcast.TRACK_CHANGED");
            filter.addAction("com.VelvoRo.CantosdeColeiroMateiro.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register this activity to receive ringtone broadcast events.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.VelvoRo.CantosdeColeiroMateiro.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.VelvoRo.CantosdeColeiroMateiro.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register this activity to receive playlist manager broadcast events.
        if (playlistReceiver == null) {
            // These actions are the possible answers to the LOAD, EXPAND and SAVE requests sent to
            // the playlist manager.
            IntentFilter filter = new IntentFilter("com.VelvoRo.CantosdeColeiroMateiro.Audio191874.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.VelvoRo.CantosdeColeiroMateiro.Audio191874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.VelvoRo.CantosdeColeiroMateiro.Audio191874.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.VelvoRo.CantosdeColeiroMateiro.Audio191874.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.VelvoRo.CantosdeColeiroMateiro.Audio191874.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // On the first start the service is usually not bound yet, so this turns the seek bar off
        // until onServiceConnected refreshes it.
        updateSeekBar();
    }

    /**
     * Group ids select the action and item ids carry the playlist index (see
     * onCreateTrackContextMenu). An item id of -1 has no track and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist index that onCreateTrackContextMenu stored for the row.
        int index = item.getItemId();
        if (index == -1) return super.onContextItemSelected(item);

        boolean actionPerformed = true;
        switch (item.getGroupId()) {
        case 1:
            if (ringtoneMenuEnabled) {
                // On devices that need it, write settings access is asked for first. Its result
                // comes back in onActivityResult, which then goes on to the storage permission
                // step.
                if (canWriteSettings()) {
                    requestStoragePermission(1, index);
                } else {
                    requestWriteSettingsPermission(1, index);
                }
            }
            break;

        case 2:
            if (notificationMenuEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermission(2, index);
                } else {
                    requestWriteSettingsPermission(2, index);
                }
            }
            break;

        case 3:
            if (alarmMenuEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermission(3, index);
                } else {
                    requestWriteSettingsPermission(3, index);
                }
            }
            break;

        case 4:
            // Shares a plain text label for the chosen track. A null label from the playlist or a
            // missing playlist shows an error toast instead.
            if (shareMenuEnabled) {
                Intent shareIntent;
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        String textToShare = formatTrackLabel(selectedItem);
                        // An empty label is replaced by the listening_to text built around the app
                        // label.
                        if (textToShare.length() == 0) {
                            textToShare = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        shareIntent = null;
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    shareIntent = null;
                }
                if (shareIntent != null) startActivity(shareIntent);
            }
            break;

        // Only records the item and shows dialog 3. onPrepareDialog starts the fetch when the
        // dialog appears.
        case 6: // Show track info
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(index);
                if (selectedItem != null) {
                    gettingTrackInfoItem = selectedItem;
                    showDialog(3);
                }
            }
            break;

        // Live and non-downloadable items are skipped. The download goes straight to the bound
        // cache service, and a service intent is sent only when that service is not bound.
        case 11: // Download and play
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(index);
                if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLive()) {
                    if (cacheService != null) {
                        cacheService.download(selectedItem.uri, false, true);
                        // This break leaves the whole switch, so the intent fallback below is
                        // skipped.
                        break;
                    }
                    Intent intent = new Intent("com.VelvoRo.CantosdeColeiroMateiro.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.FROM_URI", selectedItem.uri);
                    intent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.AUTOPLAY", true);
                    startService(intent);
                }
            }
            break;

        case 12: // Download only
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(index);
                if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLive()) {
                    if (cacheService != null) {
                        cacheService.download(selectedItem.uri, false, false);
                        break;
                    }
                    Intent intent = new Intent("com.VelvoRo.CantosdeColeiroMateiro.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.FROM_URI", selectedItem.uri);
                    intent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.AUTOPLAY", false);
                    startService(intent);
                }
            }
            break;

        case 13: // Cancel the download for this item
            if (playlist != null && cacheService != null) {
                AudioItem selectedItem = playlist.getItem(index);
                if (selectedItem != null) {
                    cacheService.cancelDownload(selectedItem.uri);
                }
            }
            break;

        // Groups 14 and 15 both just play the track at the index.
        case 14:
            playTrack(index);
            break;

        case 15:
            playTrack(index);
            break;

        // Pause and stop reach the service only when it is playing this activity's list and the
        // row is its current track. Other rows are ignored.
        case 16: // Pause the current track
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;

        case 17: // Stop the current track
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;

        // Rewinds to 0 when the row is the service's current track, and resets the cached progress
        // whenever the cache service is bound. The list is redrawn when either happened, so
        // progress shown in the rows updates.
        case 18: // Reset the saved position
            if (audioService != null && playlist != null) {
                boolean needsReset  = (playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrent(index));

                boolean updatePlaylistPosition;
                if (needsReset) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);

                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getTrackUri(index), 0);
                    }
                    updatePlaylistPosition = true;
                } else if (cacheService != null) {
                    cacheService.setProgress(playlist.getTrackUri(index), 0);
                    updatePlaylistPosition = true;
                } else {
                    updatePlaylistPosition = false;
                }

                if (updatePlaylistPosition) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        // Removes the cached copy through the bound service, or sends a DELETE intent when the
        // service is not bound.
        case 19: // Delete the item from the cache
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(index);
                if (selectedItem != null) {
                    if (cacheService != null) {
                        cacheService.deleteItem(selectedItem.uri);
                        break;
                    }
                    Intent intent = new Intent("com.VelvoRo.CantosdeColeiroMateiro.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.FROM_URI", selectedItem.uri);
                    startService(intent);
                }
            }
            break;

        default:
            actionPerformed = false;
            break;
        }

        // Unknown groups, and handled ones too, fall through here. The superclass result is used
        // only for groups not handled above.
        return actionPerformed || super.onContextItemSelected(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean actionPerformed = true;
        switch (item.getItemId()) {

        case R.id.share:
            // Get the track name to go with the URL
            String trackName = "";
            // With the service prepared, the share text is its now-playing title, except the
            // no_track placeholder, followed by the stream URL when the current item is a stream.
            // Otherwise the local current track is described. An empty result falls back to the
            // app label.
            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    trackName = getString(R.string.listening_to, title);
                }

                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isStream()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                trackName = formatTrackLabel(playlist.getCurrentItem());
            }
            if (trackName.length() == 0) {
                trackName = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, trackName);
            startActivity(shareIntent);
            break;

        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;

        case R.id.refresh:
            // The scroll position is saved first, so the refreshed list can return to it in
            // refreshPlaylistView.
            savePlaylistState();
            expandPlaylist();
            break;

        // The shuffle entries report false, so the superclass also gets the item and its result is
        // returned.
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
            actionPerformed = false;
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
            actionPerformed = false;
            break;

        // Each repeat entry needs a playlist. Without one the item is passed to the superclass and
        // the mode is not stored.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                actionPerformed = false;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                actionPerformed = false;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                actionPerformed = false;
            }
            break;

        // This entry only ever shows the no_current_track toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

        default:
            actionPerformed = false;
            break;
        }

        return actionPerformed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play always hands the service this activity's list, even a null one, and starts at
            // its current index or at 0 when there is no list. Unlike playTrack, it does not bind
            // or change autoplay.
            if (id == R.id.play) {
                if (audioService != null) {
                    // Make sure the service plays the playlist shown in this activity.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    // Start the service so it can play in the background
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, prev and next go to the service. Otherwise
                // only the local selection moves and the rows are redrawn.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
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
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
                // Toggle the shuffle mode
                Playlist.PlaylistMode currentMode = getShuffleMode();
                // Shuffle toggles between SEQUENTIAL and SHUFFLE. Any stored mode other than
                // SEQUENTIAL counts as on.
                if (currentMode == Playlist.PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode currentMode = getRepeatMode();
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, showing a
                // toast at each step.
                switch (currentMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * menuGroup here is the context menu group (1 ringtone, 2 notification, 3 alarm), not a
     * RingtoneManager constant. It doubles as the permission request code that
     * onRequestPermissionsResult maps back.
     */
    private void requestStoragePermission(int menuGroup, int selectedItemIndex) {
        // pendingRequestCode holds the menu group and pendingPosition holds the track index.
        // Both go back to -1 once the request ends in any way.
        pendingRequestCode = menuGroup;
        // The pending fields let the rationale dialog and onRequestPermissionsResult know which
        // action and track were picked.
        pendingPosition = selectedItemIndex;

        // See if we've already got the permission to write to external storage.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // When the platform says an explanation is due, the confirm dialog comes first. OK
            // sends the request, while cancel, dismissal or any other button clears the pending
            // state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio191874.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingPosition = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        menuGroup);
            }
        } else {
            // With storage already granted, the action runs at once and the pending state is
            // cleared.
            switch (menuGroup) {
            case 1:
                setAsRingtone(selectedItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(selectedItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(selectedItemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Shows a confirm dialog. OK opens the system write settings screen for this package under
     * request code 50, and onActivityResult picks the flow up again from pendingRequestCode and
     * pendingPosition.
     */
    private void requestWriteSettingsPermission(int requestCode, int selectedItemIndex) {
        pendingRequestCode = requestCode;
        pendingPosition = selectedItemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The system settings action expects a package: URI naming the app whose
                    // access is changed.
                    intent.setData(Uri.parse("package:com.VelvoRo.CantosdeColeiroMateiro"));
                    startActivityForResult(intent, 50);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        });
    }

    /**
     * Request codes 1 to 3 are the menu groups passed in requestStoragePermission. The track index
     * comes from pendingPosition, because the platform callback does not carry it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
        case 1: {
            // An empty grantResults, as when the request is interrupted, counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
            }
        }
        break;
        case 2: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
            }
        }
        break;
        case 3: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
            }
        }
        break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // Cleared for every request code, including ones handed to the superclass.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not used. Access is checked again instead, and when it is now granted
        // the saved action goes on to the storage permission step.
        if (requestCode == 50) { // Returned from the write settings screen
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    requestStoragePermission(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index >= 0) {
            playTrack(index);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The list is saved only if it is expandable and the manager is not already saving or
        // expanding, so no second save overlaps one that is running.
        if (playlistExpandable && !Audio191874_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling ends the sync loop at its next check, and onPostExecute then skips the
        // redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service
        if (serviceBound || serviceStarted) {
            // Unbinding does not stop a service that was also started with startService, so
            // playback can continue after the activity is hidden.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        // Unregister for broadcasts from the audio service.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister for broadcasts from the ringtone service
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister for broadcasts from the playlist manager.
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        // With seekBar null, progressUpdater stops rescheduling itself on its next tick.
        seekBar = null;

        // The action view is removed, but the pending flag is cleared too, so a restart shows no
        // progress until a new request.
        hideLoadingIndicator();
    }

    /**
     * When the refresh item exists, it is swapped for an indeterminate progress view. Otherwise
     * the request is parked in progressPending for onCreateOptionsMenu to apply.
     */
    private void showLoadingIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(
                    refreshMenuItem,
                    R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            // Show the progress as soon as the refresh action is available.
            progressPending = true;
        }
    }

    /**
     * Puts back the normal refresh icon when the item exists, and always drops any parked request.
     */
    private void hideLoadingIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Looks the seek bar up again on each call, because onStop clears it. The bar is enabled only
     * while the service plays this activity's list; then its max is the duration, the times are
     * written, and the once-per-second progress updater is scheduled while playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is filled from the service only when playTrack or onStop has
                    // cleared the cached view.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    // A duration of -1 shows "0:00". Otherwise TimeFormatter formats the value,
                    // the same one used for setMax above.
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Repeat only if the audio service is still playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // No audio, just set it to zero.
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on each call, so only one is active.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Changes made by code, from the updater or from broadcasts, have fromUser
                        // false, so they never send a seek back to the service. A user drag while
                        // another list plays moves only the label.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Lazy lookup, so callers need not know whether the time views exist in the layout.
     */
    private void setTotalTimeText(String total) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(total);
        }
    }

    private void setCurrentTimeText(String current) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(current);
        }
    }

    /**
     * The two buttons are always set to opposite visibility. Pause shows only when isPlaying is
     * true and the service is playing this list, and play shows in every other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Show the pause button only while this activity's playlist is playing.
        boolean setPlayAsPause = (isPlaying && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (setPlayAsPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (setPlayAsPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The expander carries only the key and modes. The manager gets the list through the static
     * setCurrentPlaylist handoff and reads the track arrays by resource id from the intent, then
     * saves the result to the JSON file. Completion arrives as PLAYLIST_EXPANDED, or as ERROR with
     * ERROR_EXPANDING, and both hide the indicator.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.VelvoRo.CantosdeColeiroMateiro.Audio191874.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio191874_PlaylistManager.class);

        // Set the playlist that needs to be expanded
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistKey = "Audio191874/playlist_665620_495624_191874";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playlistMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio191874_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.FILES_RES_ID", R.array.Audio191874_track_files);
        intent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio191874_track_titles);
        intent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio191874_track_descriptions);
        intent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio191874_track_types);
        intent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.FILENAME", "Audio191874_playlist.json");
        intent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showLoadingIndicator();
    }

    // Must call this from the UI thread!
    private void loadPlaylist(long maxAgeMilliSecs) {
        // The manager reads the JSON file if it is younger than maxAgeMilliSecs; onCreate passes 0
        // while a track info dialog is up or pending. The answer is PLAYLIST_LOADED, or
        // PLAYLIST_NOT_LOADED, which makes the receiver expand the list instead.
        Intent intent = new Intent("com.VelvoRo.CantosdeColeiroMateiro.Audio191874.PlaylistManager.action.LOAD",
                null, this, Audio191874_PlaylistManager.class);
        intent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.FILENAME", "Audio191874_playlist.json");
        intent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.VelvoRo.CantosdeColeiroMateiro.Audio191874.PlaylistManager.action.SAVE", null, this, Audio191874_PlaylistManager.class);
        intent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.FILENAME", "Audio191874_playlist.json");
        // The list goes to the manager through its static holder, and the intent carries only the
        // file name.
        Audio191874_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The first call creates the adapter, and later calls give it the new list. The saved scroll
     * position is then restored, and a pending refresh starts track 0 when the service is stopped,
     * or is paused on another list.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {

            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                        this, this, this, playlist, R.layout.audio_list_row_audio191874));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Set the view back to the saved position
            SharedPreferences preferences =  getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int index = preferences.getInt("listIndex", 0);
                if (layoutManager != null) layoutManager.scrollToPosition(index);
            }

            // Needs a bound service. Without one the flag stays set for onServiceConnected to act
            // on.
            if (pendingPlaylistRefresh && playlist != null && audioService != null) {
                boolean trackingService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !trackingService)) {
                    playTrack(0);
                }
                pendingPlaylistRefresh = false;
            }
        }
    }

    /**
     * Carries the service's current track and player state into a newly loaded list, then hands
     * the list to the service. If the service is playing a list that is not the same as the new
     * one, it is left untouched and nothing is handed over.
     */
    private void setServiceFromPlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.reset();

                if (!serviceList.matches(this.playlist)) {
                    // Leave the service alone if it plays a different playlist.
                    if (!serviceList.isSameAs(playlist)) {
                        return;
                    }

                    // Find the service's current track in the new playlist.
                    int index = serviceList.getCurrentIndex();
                    // If the service's index no longer points at its current item, the item is
                    // looked up in the new list, first as an item and then by uri. -1 means not
                    // found and leaves the new list's index as it was.
                    if (index == -1 || !AudioItem.isSameTrack(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }

                // Transfer the service state to the playlist.
                playlist.playerState = audioService.getState();
            }

            // Also reached when the service had no playlist, so the new list then becomes the
            // service's list.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * True only with a bound cache service, a non-empty URL and a file at the service's path for
     * it.
     */
    private boolean isCachedFileAvailable(String url) {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getPath(url)).exists();
    }

    /**
     * Checks each playlist row against the cache service in the background, returning Boolean true
     * when any cache flag changed so onPostExecute can redraw once. activity must be set before
     * execute, because doInBackground reads it without a null check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio191874 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean changed;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service plays a different list, playbackItem is AudioItem.empty(),
                    // and each status update below also requires isSamePlaylist.
                    boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playbackItem = (isSamePlaylist ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty());

                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each row, so cancelling from onStop ends it
                    // early.
                    for (int j = 0; j < count && !isCancelled(); j++) {
                        AudioItem audioItem = activity.playlist.getItem(j);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isPlayingItem = audioItem.isSameTrack(playbackItem);

                            // Update the download status of this item.
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // The downloaded flag is cleared whenever caching is off or the
                                // file is gone, so a row never claims a copy it cannot play.
                                if (cacheItem.downloaded && !(cachingEnabled && activity.isCachedFileAvailable(url))) {
                                    activity.cacheService.setDownloaded(url, false);
                                    changed = true;
                                }

                                CacheItem.CacheState cacheStatus = cacheItem.state;

                                // Queued items start downloading only when auto-download is on. A
                                // PLAYING or STREAMING status left on a row that is no longer
                                // being played becomes STOPPED.
                                if (autoDownload && cacheStatus == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                        activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING)
                                        && (!isSamePlaylist || !isPlayingItem)) {
                                    // The item was playing but isn't anymore.
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Update the status for the item that's playing.
                            if (isSamePlaylist && isPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int j = 0; j < count && !isCancelled(); j++) {
                        AudioItem audioItem = activity.playlist.getItem(j);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.cacheService.hasItem(url) && activity.cacheService.getItem(url).downloaded
                                    && !(cachingEnabled && activity.isCachedFileAvailable(url))) {
                                activity.cacheService.setDownloaded(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        // This runs on the ui thread.
        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread, so the adapter can be notified directly. A cancelled run or a
            // run with no changes does not redraw.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // ----------------------------------------------------------------
    // Broadcast receivers for service communication
    // ----------------------------------------------------------------
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playlist manager answers. Loaded and expanded lists become this activity's playlist
     * with the stored modes, a missing saved list triggers an expansion, and an expansion error
     * hides the progress indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isSamePlaylist;
            if ("com.VelvoRo.CantosdeColeiroMateiro.Audio191874.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Must set isSamePlaylist before getting the new playlist.
                isSamePlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();

                // The manager's static holder has the loaded list. A null holder leaves everything
                // as it was.
                Playlist localPlaylist = Audio191874_PlaylistManager.getCurrentPlaylist();
                if (localPlaylist != null) {
                    playlist = localPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    setServiceFromPlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    // Save the updated list
                    savePlaylist();

                    // Make sure the audio service is in sync with this activity.
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlayingCurrentPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                        // A paused service playing this list gets the blinking time back after the
                        // reload.
                        if (blinker != null) blinker.start();
                    }
                }
            } else if ("com.VelvoRo.CantosdeColeiroMateiro.Audio191874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.VelvoRo.CantosdeColeiroMateiro.Audio191874.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Must set isSamePlaylist before getting the new playlist.
                isSamePlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();

                // The playlist manager has the authoritative copy of the list.
                Playlist localPlaylist = Audio191874_PlaylistManager.getCurrentPlaylist();
                if (localPlaylist != null) {
                    playlist = localPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    setServiceFromPlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    // Make sure the audio service is in sync with this activity.
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideLoadingIndicator();
            } else if (!"com.VelvoRo.CantosdeColeiroMateiro.Audio191874.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.VelvoRo.CantosdeColeiroMateiro.Audio191874.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatusName = intent.getStringExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.STATUS");
                if (playlistStatusName != null) {
                    // The STATUS extra must be a PlaylistStatus name, or valueOf throws. Only
                    // ERROR_EXPANDING changes anything, by ending the progress indicator.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusName);
                    switch (playlistStatus) {
                    case ERROR_EXPANDING:
                        hideLoadingIndicator();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.VelvoRo.CantosdeColeiroMateiro.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
        }
    }

    /**
     * Mirrors service broadcasts into the control bar. Every broadcast is dropped while the
     * service plays a different list, so another screen's playback does not move these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.VelvoRo.CantosdeColeiroMateiro.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateName = intent.getStringExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.STATE");
                // The STATE extra must be present and name a PlaybackState. A null or unknown
                // value makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(playbackStateName)) {
                // Preparing already shows the pause button and resets the time to zero, before any
                // audio plays.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);

                    if (blinker != null) {
                        blinker.stop();
                        if (currentTimeView != null) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }

                    if (seekBar != null) seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;

                case Playing:
                    // updateSeekBar reads the duration and position again and restarts the
                    // once-per-second updater.
                    updateSeekBar();

                    updatePlayPauseButtons(true);

                    if (blinker != null) {
                        blinker.stop();
                        if (currentTimeView != null) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;

                case Paused:
                    // Pause shows the play button and starts the blink without touching the
                    // position.
                    updatePlayPauseButtons(false);

                    if (blinker != null) blinker.start();
                    break;

                case Stopped:
                    // The seek bar may have been cleared by onStop, so it is looked up again
                    // before being reset.
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) seekBar.setProgress(0);
                    setCurrentTimeText("0:00");

                    updatePlayPauseButtons(false);

                    if (blinker != null) {
                        blinker.stop();
                        if (currentTimeView != null) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }

                    // The title is cleared after a stop unless it already shows the no_track text.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                default:
                    break;
                }

                // Update the playlist view every time the service state changes.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.VelvoRo.CantosdeColeiroMateiro.broadcast.POSITION_CHANGED".equals(action)) {
                // The position comes from the SEEK_POSITION extra, defaulting to 0, and updates
                // both the bar and the label.
                if (seekBar != null) {
                    int currentTime = intent.getIntExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentTime);
                    setCurrentTimeText(TimeFormatter.format(currentTime));
                }
            } else if ("com.VelvoRo.CantosdeColeiroMateiro.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.NOW_PLAYING_TEXT");
                // An empty title becomes the no_track text. A real title that arrives while the
                // service is stopped is blanked, unless the title already shows the no_track text.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // Keep the title cleared while the service is stopped.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if (!"com.VelvoRo.CantosdeColeiroMateiro.broadcast.TRACK_CHANGED".equals(action)
                    && "com.VelvoRo.CantosdeColeiroMateiro.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches here. A non-null message replaces the title.
                String errorMessage  = intent.getStringExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Works out activeTint from the given color, or from the toolbar theme when it is -1, then
     * derives inactiveTint from it. Both are then applied to every control bar view found. Without
     * a toolbar theme, the -1 path keeps the previous activeTint and inactive equals active.
     */
    private void applyToolbarTint(int foregroundColor) {
        if (foregroundColor == -1) {
            int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                // Get the default foreground color from the toolbar theme
                activeTint = ThemeUtils.getTextColor(ThemeUtils.getThemeContext(this, toolbarTheme));
            }
        } else {
            activeTint = foregroundColor;
        }
        // Starts inactive equal to active, so the fallback still has a value when no theme exists.
        inactiveTint = activeTint;

        int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            // Derive the tint for inactive indicators from the toolbar theme
            inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemeContext(this, toolbarTheme), activeTint);
        }

        // Play/pause
        ImageView imageButton = (ImageView) findViewById(R.id.play);
        if (imageButton != null) {
            imageButton.setColorFilter(
                    activeTint, PorterDuff.Mode.SRC_IN);
        }

        imageButton = (ImageView) findViewById(R.id.pause);
        if (imageButton != null) {
            imageButton.setColorFilter(
                    activeTint, PorterDuff.Mode.SRC_IN);
        }

        // Track title
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(
                    activeTint);
        }

        // Time current
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(
                    activeTint);
        }

        // Prev/next
        imageButton = (ImageView) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setColorFilter(
                    activeTint, PorterDuff.Mode.SRC_IN);
        }

        imageButton = (ImageView) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setColorFilter(
                    activeTint, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle indicator
        imageButton = (ImageView) findViewById(R.id.indicator_shuffle);
        // Both indicators start with the inactive tint. updateShuffleIndicator and
        // updateRepeatIndicator switch them to active for modes that are on.
        if (imageButton != null) {
            imageButton.setColorFilter(
                    inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        // Repeat indicator
        imageButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setColorFilter(
                    inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        // Total time
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
    }

    // True when the device has telephony or its type can't be determined.
    private boolean hasTelephony() {
        TelephonyManager tmanager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony, so the ringtone entry is still
        // offered.
        return (tmanager == null || tmanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks each precondition in order: mounted external storage, a playlist, a valid index, a
     * non-live item and, for ringtones, telephony. Each failure shows its own toast. When all
     * pass, SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = (playlist.isValidIndex(index) ?
                        playlist.getItem(index) : null);
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * One Toast is reused, so quick repeated toggles replace its text instead of stacking new
     * toasts.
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

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves OK and cancel. Callers tell them apart by the which argument,
        // and back or outside taps go to cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Builds "title (artist, album)" with only the parts present, then adds the URL for streams,
     * and wraps the result in the listening_to string. For example, title "Song", artist "Band"
     * and album "Live" give "Song (Band, Live)". A missing title gives the bare uri with no
     * suffix, and a null item wraps an empty string.
     */
    private String formatTrackLabel(AudioItem item) {
        String text;
        if (item != null) {
            text = item.title;
            if (text == null || text.length() == 0) {
                text = item.uri;
                if (text == null || text.length() == 0) {
                    text = "";
                } else {
                    text = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            text += album;
                            if (hasYear) {
                                text += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                text += year;
                            }
                        }
                    }
                    text += ")";
                }

                if (item.isStream()) {
                    if (text.length() > 0) text += " ";
                    text += item.uri;
                }
            }
        } else {
            text = "";
        }
        return getString(R.string.listening_to, text);
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists only from API 23, so earlier versions are always treated
        // as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Both are -1 when no permission flow is running. The ringtone permission flow sets them and
     * clears them when it ends.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    /**
     * Created on the first showToast and reused after that.
     */
    private Toast toast = null;
}
