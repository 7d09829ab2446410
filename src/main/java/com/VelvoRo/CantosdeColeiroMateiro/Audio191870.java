/*
 * Runs an audio playlist screen: a RecyclerView of tracks, a bar of transport controls, and a seek
 * bar that follows an AudioService bound in onStart and released in onStop. The playlist is either
 * built at once from resource arrays in onCreate or, when expandable, requested from
 * Audio191870_PlaylistManager with LOAD or EXPAND intents; the result is handed back through a
 * static getter and announced by a broadcast to PlaylistManagerReceiver. Whenever a playlist
 * arrives or the service connects, the activity's playlist and the service's playlist are
 * reconciled so both share one current track. Shuffle and repeat modes are stored in shared
 * preferences and pushed to both playlists. Setting a track as ringtone, notification or alarm
 * sound runs a chain of write-settings and storage permission steps. pendingRequestCode and
 * pendingItemIndex carry the chosen action and row across those steps.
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
 * Activity that owns the playlist view, the control bar and the track-info dialogs. It listens to
 * its own buttons, to row taps and to row context menus through the two PlaylistAdapter listener
 * interfaces. Most of its state lives in fields, because it must survive callbacks from services,
 * broadcasts and dialogs that arrive in no fixed order.
 */
public class Audio191870 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackSelectListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Shared by all instances. isParentReachable asks it whether a parent screen can be reached
     * for the "material" navigation style.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

    private static boolean enabled = true;

    /**
     * Starts at -1, which onCreate reads as "not yet loaded" and replaces with
     * AppLabels.getDefaultColor. The share actions later pass it to AppLabels.getLabel to build
     * the fallback text.
     */
    int appLabelId = -1;
    /**
     * Request code of a sound-setting action still waiting on a permission step: 1 ringtone, 2
     * notification, 3 alarm, and -1 when none is pending. Every end of the permission flow,
     * whether granted, denied or cancelled, puts it back to -1.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist row that the pending sound-setting action applies to, or -1.
     * onRequestPermissionsResult reads this value rather than anything passed with the permission
     * result, so it must be set before the permission is requested.
     */
    private int pendingItemIndex = -1;
    /**
     * Last non -1 toolbar swatch colour, used as the background of the music controls bar.
     */
    private int swatchColor;
    /**
     * Refreshed from PodcastPreferences every time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text passed to setTrackTitle. It is saved in the instance state and compared against
     * the no_track string to decide whether a stopped player should blank the title.
     */
    private String statusText;
    /**
     * A single Toast is reused, so a quick run of mode changes replaces the message on screen
     * instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Colour for icons and text in the control bar; applyTheme replaces this default. The shuffle
     * and repeat indicators use it for their "on" look.
     */
    private int iconColor = 0xDFFFFFFF;
    /**
     * Dimmer variant of iconColor for the shuffle and repeat indicators in their "off" look. When
     * no toolbar theme is available it falls back to iconColor.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Background sweep of cache entries. onStop cancels it and drops the reference.
     */
    private Audio191870.CacheSweepTask cacheSweepTask;
    /**
     * True between onServiceConnected and onServiceDisconnected, or until onStop unbinds.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is requested, before the connection arrives. It keeps onStart from
     * binding twice and tells onStop that unbindService is needed even if the connection never
     * completed.
     */
    private boolean serviceStarted = false;
    /**
     * Switches for the context-menu entries and their handlers. The ringtone entry also needs
     * telephony.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean cacheBound;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Both receivers are created and registered in onStart and unregistered and nulled in onStop,
     * so null means "not registered".
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    /**
     * Reference obtained through cacheConnection. When it is null, the download and delete actions
     * fall back to sending intents to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private View trackInfoView;

    /**
     * Visibility that the next blink tick applies to the current-time view. The tick flips it
     * after applying it.
     */
    private boolean blinkVisible = false;
    private TextView totalTimeView;
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheStore cacheStore;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Created when the activity is constructed on the main thread, so runnables posted from task
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded once in onCreate.
     */
    private int displayRotation = -1;
    // Timer used to blink the current time while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            // Each tick applies blinkVisible and then flips it. Starting from false, the first
            // tick hides the time, the second shows it, and so on. stopBlink forces the view
            // visible but leaves the flag as it was.
            if (Audio191870.this.currentTimeView != null) {
                if (blinkVisible) {
                    Audio191870.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio191870.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }

    });


    /**
     * True while the track-info dialog (id 2) is showing. It is saved in the instance state so
     * onPrepareDialog can refill the dialog after recreation. Its OK button and cancel listener
     * set it back to false.
     */
    boolean showingTrackInfo;

    /**
     * Vertical scroll of the track-info dialog. It is read from the live view in
     * onSaveInstanceState and reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the track-info dialog, filled by setTrackInfo and kept in the instance state.
     * An empty or null value hides its heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose information is being fetched while the progress dialog (id 3) is up. It is
     * parcelled into the instance state, and onCreate treats a restored non-null value as a fetch
     * in progress.
     */
    AudioItem trackInfoItem;
    /**
     * Fetch that is running. It is cancelled when the progress dialog is cancelled or the activity
     * is destroyed, and cleared when showTrackInfo receives its result.
     */
    TrackInfoTask trackInfoTask;

    /**
     * A live stream whose URL equals this value gets no metadata query in onPrepareDialog. It is
     * volatile so a background thread can read a value written on another thread. It is saved and
     * restored with the instance state.
     */
    volatile String lastBadUrl;

    /**
     * True when the track list comes from the playlist manager (load, expand, save) rather than
     * being built directly from the resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or setupList starts track 0. onCreate resets it to
     * false.
     */
    private boolean pendingPlaylistRefresh;
    /**
     * Set while a non-configuration instance is being retained and cleared again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item whose action view is swapped for a progress spinner. It is null before the
     * options menu exists and when the refresh item is removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that progress was requested while refreshItem was still null. onCreateOptionsMenu
     * shows the spinner once the item exists. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. Only expandable playlists turn it on.
     */
    private boolean needRefreshAction;

    /**
     * Polls the service once a second to move the seek bar and the elapsed-time text.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position yet, so the text shows "0:00" instead
                    // of a formatted value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Reschedules itself only while playing, so polling ends once playback pauses
                    // or stops. updateSeekBar posts it again when playback resumes.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }

    };

    /**
     * Builds the share text for one playlist item, for example title "Song" with artist "A", no
     * album and year "2001" becomes "Song (A, 2001)". The parentheses appear only when at least
     * one of artist, album or year is non-empty. Streams get " " plus their URI appended. An item
     * with no title uses its URI alone, and a null item gives an empty string. The result is
     * always wrapped in the listening_to resource format.
     */
    private String formatTrackText(AudioItem audioItem) {
        String trackText = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                // Fields are joined in the order artist, album, year, with ", " only between
                // fields that are present, e.g. album "B" and year "2001" alone give "(B, 2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    String infoText = title + " (";
                    if (hasArtist) {
                        infoText += artist;
                        if (hasAlbum) {
                            infoText += ", " + album;
                        }
                        if (hasYear) {
                            infoText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        infoText += album;
                        if (hasYear) {
                            infoText += ", " + year;
                        }
                    } else if (hasYear) {
                        infoText += year;
                    }
                    infoText += ")";
                    title = infoText;
                }
                if (audioItem.isStream()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                trackText = title;
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    trackText = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackText);
    }

    /**
     * Second step of the sound-setting chain. When storage write permission is already granted it
     * calls setAsSound at once, mapping request code 1, 2 or 3 to ringtone, notification or alarm,
     * and clears the pending values. Otherwise it asks the system, first showing an explanation
     * dialog when the platform says one is due. The system answer then lands in
     * onRequestPermissionsResult under the same request code.
     */
    private void handleStoragePermission(int requestCode, int itemIndex) {
        // Stored before any dialog or request so that onRequestPermissionsResult and the dialog
        // callbacks can finish the action later.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored code rather than the parameter, so the
                                        // permission result is routed by the same 1/2/3 numbering.
                                        ActivityCompat.requestPermissions(Audio191870.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes other than 1 to 3 do nothing here apart from clearing the pending values.
            switch (requestCode) {
                case 1: {
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. maxAgeMillis bounds how
     * old the saved copy may be; onCreate passes 0 while track info is being restored and a day
     * otherwise, and onRestart passes a day. The outcome arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent serviceIntent = new Intent("com.VelvoRo.CantosdeColeiroMateiro.Audio191870.PlaylistManager.action.LOAD",
                null, this, Audio191870_PlaylistManager.class);
        serviceIntent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.FILENAME",
                "Audio191870_playlist.json");
        serviceIntent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(serviceIntent);
    }

    /**
     * Binding callbacks for AudioService. The binder exposes the service through serviceReference.
     * On connect the two playlists are reconciled: when the service already holds a non-empty list
     * that is the same as this one, the activity adopts the service's instance so both share a
     * current index. When the service holds nothing, it receives the activity's list. In both
     * cases autoplay is turned off.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Sets up the seek bar and play/pause buttons at once, since no state broadcast may
            // come until playback changes.
            updateSeekBar();

            // Restarts the blinking time for a track that was already paused before the screen
            // appeared.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            if ((playlist != null) && (audioService != null)) {

                final Playlist otherPlaylist = audioService.getPlaylist();
                if ((otherPlaylist != null) && (otherPlaylist.size() != 0)) {
                    // A non-empty service list that is not the same as this one is left alone, so
                    // another screen's playback keeps running.
                    if (playlist.isSameAs(otherPlaylist)) {
                        playlist = otherPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);    // Do NOT start playing automatically.
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(otherPlaylist);
                        }
                    }
                } else {
                    // If the service's list is empty, set the Activity's playlist on it.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);    // Do NOT start playing automatically.
                }

                // A refresh queued before the service was connected starts the first track now.
                if (pendingPlaylistRefresh) {
                    playTrack(0);
                    pendingPlaylistRefresh = false;
                }
            }

            // Runs on every connection because loadPlaylistMode and loadRepeatMode can fall back
            // to values from the service.
            applyModes();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Binding callbacks for AudioCacheService. On connect the service switches to this activity's
     * cache file. On disconnect the cached references are dropped.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.switchCache("Audio191870_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheStore = null;
        }
    };

    /**
     * Colours the control bar icons and texts. -1 means "take the text colour of the toolbar
     * theme"; any other value is used as the icon colour directly. The accent colour is derived
     * from the toolbar theme as an inactive shade of the icon colour. Only the shuffle and repeat
     * indicators use it, so they read as "off" until updateShuffleIndicator or
     * updateRepeatIndicator switch them.
     */
    private void applyTheme(int backgroundColor) {
        if (backgroundColor == -1) {
            int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemeContext(this,
                        toolbarTheme));
            }
        } else {
            iconColor = backgroundColor;
        }

        // Without a toolbar theme the indicators keep the full icon colour.
        accentColor = iconColor;    // In case we can't get the accent color.
        int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeContext(this,
                    toolbarTheme), iconColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(iconColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(iconColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeButton = (TextView) findViewById(R.id.time_total);
        if (timeButton != null) {
            timeButton.setTextColor(iconColor);
        }
    }

    /**
     * Called by the base activity once the toolbar swatch is known. A -1 swatch leaves the control
     * bar background as it is, while the body text colour always goes through applyTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(this.swatchColor);
            }
        }
        applyTheme(bodyTextColor);
    }

    /**
     * The view is looked up once and cached. If the layout lacks it, the call does nothing.
     */
    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * The view is looked up lazily and cached, and the blink timer toggles the same view. onStop
     * does not clear it.
     */
    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Background pass that brings each playlist item's cache entry into line with the disk and
     * with the playback service. It clears "downloaded" flags whose file is gone or when caching
     * is off, starts queued downloads when auto-download is on, and moves the
     * playing/streaming/paused marker onto the service's current track. It returns whether any
     * entry changed, and only then does the list redraw.
     */
    final class CacheSweepTask extends AsyncTask {

        /**
         * Must be set before execute: the task has no constructor and reads all its state through
         * this reference.
         */
        Audio191870 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            // Without a playlist or a connected cache service the sweep changes nothing and
            // returns false.
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                final boolean cachingEnabled = CacheSettings.isCachingEnabled();
                final boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    final boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // If it's not the same list, don't use the service's current item.
                    AudioItem oldCurrentAudioItem = (isSamePlaylist) ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int length = activity.playlist.size();
                    // Checks isCancelled on every item so onStop's cancel ends the sweep between
                    // items.
                    for (int index = 0; (index < length) && (!isCancelled()); index++) {
                        final AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            final String url = audioItem.uri;
                            final boolean isSameAudioItem = (audioItem.isSameTrack(oldCurrentAudioItem));
                            if (activity.cacheService.hasItem(url)) {
                                final CacheItem data = activity.cacheService.getItem(url);

                                // The downloaded flag is cleared unless both conditions hold:
                                // caching is enabled, and the cached file really
                                // exists on disk.
                                if (data.downloaded && !(cachingEnabled && activity.isCachedFile(url))) {
                                    activity.cacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                                final CacheItem.CacheState state = data.state;
                                // Queued entries are downloaded only when they are downloadable
                                // and not live streams. Otherwise they stay queued.
                                if (downloadQueued && (state == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && (!audioItem.source.isLive())) {
                                        activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING)
                                        || (state == CacheItem.CacheState.STREAMING)) {
                                    if (!(isSamePlaylist && isSameAudioItem)) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Both the previous and this block run for the current item.
                            if (isSamePlaylist && isSameAudioItem) {
                                // The current track's state is rewritten from the service:
                                // STREAMING when playing a stream, PLAYING when playing otherwise,
                                // PAUSED when paused. A stopped service leaves the entry as the
                                // block above set it.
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
                    // With no playback service, only the "downloaded" flags are reconciled.
                    // Playback states are left untouched.
                    final int length = activity.playlist.size();
                    for (int index = 0; (index < length) && (!isCancelled()); index++) {
                        final AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            final String url = item.uri;
                            if (activity.cacheService.hasItem(url) && activity.cacheService.getItem(url).downloaded
                                    && !(cachingEnabled && activity.isCachedFile(url))) {
                                activity.cacheService.setDownloaded(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list redraws only when the sweep changed something and was not cancelled. The result
         * is the Boolean returned from doInBackground.
         */
        @Override
        protected final void onPostExecute(Object result) {
            if (!isCancelled() && (Boolean) result && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Turns AudioService broadcasts into UI updates. Every broadcast is ignored unless the service
     * holds a playlist that is the same as this screen's, so another screen's playback does not
     * disturb this one. STATE_CHANGED drives buttons, seek bar and blinking. POSITION_CHANGED
     * moves the seek bar. NOW_PLAYING_TEXT_CHANGED updates the title, and ERROR shows its message
     * as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.VelvoRo.CantosdeColeiroMateiro.broadcast.STATE_CHANGED".equals(action)) {
                    final String newState = intent.getStringExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.STATE");

                    // The STATE extra must be the name of a PlaybackState constant. Enum.valueOf
                    // throws for any other value, including null.
                    switch (AudioService.PlaybackState.valueOf(newState)) {
                        // A new track is loading: show its title, show pause, stop blinking and
                        // rewind the seek bar to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // The title is blanked only when it currently shows something other than
                        // the no_track text.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlink();
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlink();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlink();
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the rows so their per-track icons follow the
                    // player. recyclerView is set in onCreate.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.VelvoRo.CantosdeColeiroMateiro.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        final int position = intent.getIntExtra(
                                "com.VelvoRo.CantosdeColeiroMateiro.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.VelvoRo.CantosdeColeiroMateiro.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra(
                            "com.VelvoRo.CantosdeColeiroMateiro.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track. A real text is blanked when the service is
                    // stopped and the title is not already no_track, so a stopped player does not
                    // keep showing a stale track name.
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if ((audioService != null) &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else if (!"com.VelvoRo.CantosdeColeiroMateiro.broadcast.TRACK_CHANGED".equals(action)
                        && "com.VelvoRo.CantosdeColeiroMateiro.broadcast.ERROR".equals(action)) {
                    final String error = intent.getStringExtra(
                            "com.VelvoRo.CantosdeColeiroMateiro.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Shows a short message through the one shared Toast. null or empty text is ignored.
     */
    private void showToast(final String toastText) {
        if ((toastText != null) && (toastText.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Negative positions, such as a row with no adapter position, are ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * True only when the cache service is connected, the URL is non-empty and a file exists at the
     * cache path the service gives for it.
     */
    private boolean isCachedFile(String url) {
        return ((cacheService != null) && (url != null) &&
                (url.length() > 0) && new File(cacheService.getPath(url)).exists());
    }

    /**
     * Builds the long-press menu for one row. The group id names the action (1 ringtone, 2
     * notification, 3 alarm, 4 share, 6 info) and the item id carries the row position, which
     * onContextItemSelected decodes. An invalid position gives an empty menu. A row with no item
     * gets a generic header and no info entry.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, final int position) {
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry uses the same hasTelephony() test that setAsSound applies, so an
            // entry shown here is not then rejected for that reason.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Null URLs are never queried, and neither is the URL stored in lastBadUrl.
     */
    private boolean shouldFetchStreamInfo(String url) {
        return ((url != null) && (!url.equals(lastBadUrl)));
    }

    /**
     * First step of the sound-setting chain, used when the app may not change system settings. It
     * always explains with a dialog first. OK opens the system write-settings screen for this
     * package with request code 50, and onActivityResult then continues with
     * handleStoragePermission. Cancel or back clears the pending values.
     */
    private void handleWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.VelvoRo.CantosdeColeiroMateiro"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * Request code 50 is the return from the write-settings screen. If the app may now write
     * settings and an action is still pending, the chain moves on to the storage permission step.
     * Otherwise the pending action is dropped. Every result is also passed to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent resultData) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingItemIndex != -1)) {
                        handleStoragePermission(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * One listener serves both buttons and tells them apart by the "which" argument. Dismissing
     * with back or outside touch goes to the cancel listener instead, which is why both callers
     * clear the pending values in both places.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create().show();
    }

    /**
     * Final step of the sound-setting chain. Checks run in order: external storage mounted,
     * playlist present, index valid, item not a live stream, and telephony present when the type
     * is ringtone. The first failing check shows a long toast and stops. When all pass,
     * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int index, int type) {
        // Only attempt to set the sound if external storage is available.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                final AudioItem item = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra(
                                "com.VelvoRo.CantosdeColeiroMateiro.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra(
                                "com.VelvoRo.CantosdeColeiroMateiro.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        setRingtoneIntent.putExtra(
                                "com.VelvoRo.CantosdeColeiroMateiro.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the display name of a RingtoneManager sound type. Only ringtone, notification and
     * alarm are accepted; any other value throws IllegalArgumentException, including inside the
     * toast calls in setAsSound.
     */
    private String getTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Carries out a row's context-menu action. Groups 1 to 3 start the sound-setting chain. For
     * example, choosing notification for row 4 where writing settings is not yet allowed goes
     * handleWriteSettingsPermission(2, 4), then the settings screen, then onActivityResult(50),
     * then handleStoragePermission(2, 4), and finally setAsSound(4, TYPE_NOTIFICATION). Groups 11
     * to 19 act on the cache or the player, and any other group goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean success = true;
        // For this menu the item id carries the playlist position, set as the item id in
        // onCreateTrackContextMenu. The group id picks the action. An id of -1 means no position, and
        // the item is passed to the base class.
        final int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Below Android M, canWriteSettings is always true, so the chain starts at the
                // storage permission step.
                case 1: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(1, position);
                        } else {
                            handleWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(2, position);
                        } else {
                            handleWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(3, position);
                        } else {
                            handleWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                }
                // Builds share text for the chosen row. If formatTrackText returns an empty
                // string, the app label is used in its place.
                case 4: {
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String trackText = formatTrackText(audioItem);
                                if (trackText.length() == 0) {
                                    trackText = getString(R.string.listening_to,
                                            AppLabels.getLabel(this, appLabelId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // Only records the item and opens the progress dialog. onPrepareDialog for id 3
                // starts the real fetch.
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // With the cache service connected the download is requested directly. Otherwise
                // an intent starts AudioCacheService with the URI and AUTOPLAY true. The direct
                // call's last argument is true here and false for the plain download below,
                // matching the AUTOPLAY extra of the intent path. Live streams and
                // non-downloadable items are skipped.
                case 11: {      // START DOWNLOAD
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent downloadAudioIntent = new Intent(
                                        "com.VelvoRo.CantosdeColeiroMateiro.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadAudioIntent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.FROM_URI",
                                        audioItem.uri);
                                downloadAudioIntent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.AUTOPLAY",
                                        true);
                                startService(downloadAudioIntent);
                            }
                        }
                    }
                    break;
                }
                case 12: {      // DOWNLOAD
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent downloadAudioIntent = new Intent(
                                        "com.VelvoRo.CantosdeColeiroMateiro.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadAudioIntent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.FROM_URI",
                                        audioItem.uri);
                                downloadAudioIntent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.AUTOPLAY",
                                        false);
                                startService(downloadAudioIntent);
                            }
                        }
                    }
                    break;
                }
                case 13: {      // CANCEL DOWNLOAD
                    // Cancelling needs a connected cache service. There is no intent fallback.
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // Play and stream go through the same path. playTrack lets the service decide how
                // to reach the track.
                case 14: {      // PLAY
                    playTrack(position);
                    break;
                }
                case 15: {      // STREAM
                    playTrack(position);
                    break;
                }
                // Pause and stop act only when the row is the service's current track in this same
                // playlist. Any other row is ignored.
                case 16: {      // PAUSE
                    if ((audioService != null) && (playlist != null) &&
                            ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrent(position)))) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);    // Do NOT start playing automatically
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 17: {      // STOP
                    if ((audioService != null) && (playlist != null) &&
                            ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrent(position)))) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);    // Do NOT start playing automatically
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // Resets the saved playback progress of a row to 0. For the service's current
                // track it also seeks the player to 0. For other rows it needs the cache service,
                // and the list redraws only when something was reset.
                case 18: {      // ZERO
                    if ((audioService != null) && (playlist != null)) {
                        boolean requestRefresh = false;
                        if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrent(position))) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);    // Do NOT start playing automatically
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getTrackUri(position), 0);
                            }
                            requestRefresh = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getTrackUri(position), 0);
                                requestRefresh = true;
                            }
                        }
                        if (requestRefresh) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // With the cache service connected the cached item is deleted directly. Otherwise
                // a DELETE intent starts the service with the item's URI.
                case 19: {      // DELETE
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent deleteAudioIntent = new Intent(
                                        "com.VelvoRo.CantosdeColeiroMateiro.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteAudioIntent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.FROM_URI",
                                        audioItem.uri);
                                startService(deleteAudioIntent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    success = super.onContextItemSelected(item);
                }
            }
        } else {
            success = super.onContextItemSelected(item);
        }

        return success;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared NavigationHelper with the "material" style.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar buttons. Play hands the whole playlist to the service and starts at
     * the playlist's current index, or 0 without a playlist. Prev and next go through the service
     * when it holds this playlist. Otherwise they only move the activity playlist's cursor and
     * redraw, without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {

            int viewId = view.getId();

            if (viewId == R.id.play) {
                // Nothing happens until the playback service is connected.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.TRACK_INDEX",
                            ((playlist != null) ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles based on the stored preference, not on the playlist's own field, so the
                // indicator, the preference and both playlists stay in step.
                Playlist.PlaylistMode currentMode = loadPlaylistMode();
                if (currentMode == Playlist.PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistMode.SHUFFLE,
                            this.getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL,
                            this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, announcing each
                // step with a toast.
                Playlist.RepeatMode currentMode = loadRepeatMode();
                switch (currentMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds the screen. It inflates the control bar, wires the buttons and list, and restores
     * saved fields. It then picks the playlist source: wait for a manager job already running,
     * start a manager load for an expandable playlist, or build the list at once from resource
     * arrays. Theme colours come last so they reach the freshly inflated controls.
     */
    @Override
    public void onCreate(Bundle bundle) {

        super.onCreate(bundle);

        setToolbarTitle(R.string.Audio191870_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain this view; the calls below use it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the app label id as not yet read.
        if (appLabelId == -1) {
            appLabelId = AppLabels.getDefaultColor(this);
        }

        boolean keepTrackInfo = false;
        // Keys must match those written in onSaveInstanceState. A restored trackInfoItem marks a
        // track-info fetch still in progress.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadUrl = bundle.getString("LastBad7Html");
            trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            keepTrackInfo = (trackInfoItem != null);
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        pendingPlaylistRefresh = false;
        // When a manager job is already running, for example after a rotation, no second load is
        // started and the broadcast from that job fills the list. A fresh start works out
        // expandability here itself, since nothing was restored, and shows the spinner only for an
        // expansion.
        if (Audio191870_PlaylistManager.isLoadingOrExpanding(this)) {
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio191870_track_types, R.array.Audio191870_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio191870_PlaylistManager.isExpanding(this)) {
                showProgress();
            }
        } else {
            // When track info is showing or being fetched, the saved playlist is accepted only at
            // max age 0; otherwise a copy up to a day old is accepted.
            boolean canRefreshCurrent = (showingTrackInfo || keepTrackInfo);
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio191870_track_types, R.array.Audio191870_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                startPlaylistLoad((canRefreshCurrent) ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // A non-expandable playlist is built at once from the resource arrays, with the
                // stored modes applied, and shown right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistKey = "Audio191870/playlist_665620_495624_191870";
                Playlist.PlaylistExpander resourceExpander = expander.withTracks(this,
                        R.array.Audio191870_track_files,
                        R.array.Audio191870_track_titles,
                        R.array.Audio191870_track_descriptions,
                        R.array.Audio191870_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.playlistMode = loadPlaylistMode();
                resourceExpander.repeatMode = loadRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();

                setupList();
            }
        }

        // Routes the hardware volume keys to the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyTheme(-1);
    }

    /**
     * Creates the two managed dialogs. Id 2 shows track info, and both its OK button and cancel
     * clear showingTrackInfo. Id 3 is an indeterminate progress dialog. Cancelling it stops the
     * fetch and removes the dialog, so the next showDialog(3) builds a new one and onPrepareDialog
     * starts a fresh fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2: {   // Track info
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).
                        setCancelable(true).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            }
            case 3: {   // Getting track info
                final ProgressDialog infoDialog = new ProgressDialog(this);
                dialog = infoDialog;
                infoDialog.setMessage(getString(R.string.getting_track_info));
                infoDialog.setIndeterminate(true);
                infoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }

                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Receives a fetch result, possibly on a worker thread. The task references are cleared at
     * once; the dialog swap waits for the handler, which runs it on the UI thread. There the
     * progress dialog is removed, the info fields are filled, the scroll is reset to the top and
     * dialog 2 is shown.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult status) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, status);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }

            });
        }
    }

    /**
     * Fills the track-info fields from the item and the fetch result. A result other than
     * DownloadResult.empty() (compared by reference) adds the stream title under the item title,
     * e.g. "Radio" with stream title "Live set" gives "Radio", a blank line, then "Live set". It
     * also adds a block of listener figures whose first line says online when status is non-zero.
     * Artist, album and year are always set empty here, so their rows are hidden.
     */
    private void setTrackInfo(AudioItem item, DownloadResult status) {
        if ((status != null) && (status != DownloadResult.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            if (status.getStreamTitle().length() > 0) {
                trackInfoTitle = item.title +
                        lineSeparator + lineSeparator +
                        status.getStreamTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast =
                    ((status.status != 0) ?
                            getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline)) +
                            lineSeparator +
                            getString(R.string.metadata_current_listeners,
                                    status.currentListeners,
                                    status.uniqueListeners) +
                            lineSeparator +
                            getString(R.string.metadata_peak_listeners, status.peakListeners) +
                            lineSeparator +
                            getString(R.string.metadata_max_listeners, status.maxListeners) +
                            lineSeparator +
                            getString(R.string.metadata_bitrate, status.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Inflates the options menu. The share item is moved into the action bar when sharing is on
     * and removed otherwise. The refresh item stays only when needRefreshAction is set, and a
     * spinner requested earlier through startProgressWhenReady is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Stops any running track-info fetch and the blinking. The service reference is dropped here,
     * not in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        stopBlink();
    }

    /**
     * Handles the options menu. Share prefers the service's now-playing text when the service is
     * prepared and the text is not no_track, appending the stream URI for streams. Otherwise it
     * formats the playlist's current item, and falls back to the app label. Refresh saves the
     * scroll position and expands the playlist again. The shuffle items report false, so the base
     * class also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean used;
        switch (item.getItemId()) {
            case R.id.share: {
                String trackText = "";
                if ((audioService != null) && (audioService.isPrepared())) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if ((nowPlayingText != null) && (nowPlayingText.length() > 0) &&
                            (!nowPlayingText.equals(getString(R.string.no_track)))) {
                        trackText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.isStream())) {
                        if (trackText.length() > 0) {
                            trackText += " ";
                        }
                        trackText += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    trackText = formatTrackText(playlist.getCurrentItem());
                }
                if (trackText.length() == 0) {
                    trackText = getString(R.string.listening_to,
                            AppLabels.getLabel(this, appLabelId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(intent);
                used = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                used = true;
                break;
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                used = true;
                break;
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                used = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                used = false;
                break;
            }
            case R.id.repeat_mode_off: {
                used = false;
                // The repeat items count as handled only when a playlist exists, although the mode
                // is stored either way only in that case.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    used = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                used = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    used = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                used = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    used = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                used = true;
                break;
            }
            default:
                used = false;
                break;
        }
        // The base class is consulted only when the item was not handled here.
        return (used || super.onOptionsItemSelected(item));
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist. The
     * activity's playlist is reshuffled when switching to SHUFFLE. The service's is reshuffled
     * only when it does not share tracks with the activity's, which was already shuffled above.
     * The choice is then stored with a synchronous commit and shown on the indicator. A null or
     * empty confirmation shows no toast, which is how the menu path stays silent.
     */
    private void setPlaylistMode(Playlist.PlaylistMode playlistMode, String confirmationText) {
        if (playlist != null) {
            playlist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist currentPlaylist = (audioService != null) ?
                audioService.getPlaylist() : null;
        if (currentPlaylist != null) {
            currentPlaylist.playlistMode = playlistMode;
            if ((playlistMode == Playlist.PlaylistMode.SHUFFLE) &&
                    ((playlist == null) || (!currentPlaylist.sharesTracksWith(playlist)))) {
                currentPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(playlistMode);
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.VelvoRo.CantosdeColeiroMateiro.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if ((confirmationText != null) && (confirmationText.length() > 0)) {
            showToast(confirmationText);
        }
    }

    /**
     * Applies a repeat mode to the service and the activity's playlist, updates the indicator and
     * stores the mode with a synchronous commit. The toast is shown only for a non-empty
     * confirmation text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String confirmationText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.VelvoRo.CantosdeColeiroMateiro.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((confirmationText != null) && (confirmationText.length() > 0)) {
            showToast(confirmationText);
        }
    }

    /**
     * Checks the radio items in the shuffle and repeat submenus from the stored preferences, with
     * an unknown repeat mode counted as OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu modeSub = modeItem.getSubMenu();
            if (modeSub != null) {
                MenuItem choiceItem = modeSub.findItem((loadPlaylistMode() ==
                                Playlist.PlaylistMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (choiceItem != null) {
                    choiceItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSub = repeatItem.getSubMenu();
            if (repeatSub != null) {
                Playlist.RepeatMode currentMode = loadRepeatMode();
                int itemId;
                switch (currentMode) {
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem choiceItem = repeatSub.findItem(itemId);
                if (choiceItem != null) {
                    choiceItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Receives the storage permission answer for request codes 1 to 3 and applies the sound to
     * pendingItemIndex only when the first result is granted. Whatever the code, the pending
     * values are cleared afterwards. An empty result array, which comes from an interrupted
     * request, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager to write the current playlist to the JSON file. The playlist
     * travels through the manager's static setter, not the intent, and is set before the service
     * is started. A PLAYLIST_SAVED broadcast follows.
     */
    void savePlaylist() {
        // Save the current playlist
        final Intent intent = new Intent("com.VelvoRo.CantosdeColeiroMateiro.Audio191870.PlaylistManager.action.SAVE",
                null, this, Audio191870_PlaylistManager.class);
        intent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.FILENAME",
                "Audio191870_playlist.json");
        Audio191870_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * player state and current track. These go into this activity's private preferences, where
     * setupList reads listIndex back to restore the scroll.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * SHUFFLE tints the indicator with the full icon colour and keeps its current image.
     * SEQUENTIAL and any other value reset the shuffle icon with the dimmer accent colour.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode playlistMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (playlistMode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. ONE_TRACK and ALL_TRACKS use the full icon
     * colour, while OFF and unknown values use the accent colour. In ALL_TRACKS the second
     * setColorFilter replaces the primary-colour filter, so iconColor is the one left in effect.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeatMode) {
                case OFF: {
                    repeatView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. A trackless
     * expander playlist carrying the key, the class name and the stored modes is handed over
     * through the static setter. The intent carries the array resource ids, the file name and a
     * request to save afterwards. The spinner runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING
     * broadcast hides it.
     */
    void expandPlaylist() {
        final Intent intent = new Intent("com.VelvoRo.CantosdeColeiroMateiro.Audio191870.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio191870_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistKey = "Audio191870/playlist_665620_495624_191870";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playlistMode = loadPlaylistMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();
        Audio191870_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio191870_track_files);
        intent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio191870_track_titles);
        intent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio191870_track_descriptions);
        intent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio191870_track_types);
        intent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.FILENAME",
                "Audio191870_playlist.json");
        intent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showProgress();
    }

    /**
     * True when the service holds a playlist that is the same as this screen's, whether or not it
     * is actually playing.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) && (playlist != null) &&
                (playlist.isSameAs(audioService.getPlaylist())));
    }

    /**
     * Below Android M there is no separate permission for writing system settings, so the answer
     * is always true.
     */
    private boolean canWriteSettings() {
        return ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ||
                Settings.System.canWrite(this));
    }

    /**
     * A missing TelephonyManager counts as telephony present. Only an explicit PHONE_TYPE_NONE
     * means no telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Saves the scroll position each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    /**
     * Fills the managed dialogs just before they show. For id 2 each row group (heading, divider,
     * text) is shown only when its field is non-empty, and the scroll is restored after layout
     * through post. For id 3 it starts the fetch that matches the item. Live streams use
     * MetadataTask unless the URL is the last bad one. Assets use AssetInfoTask on an asset file
     * descriptor, and anything else uses RemoteInfoTask. Each result goes to showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {  // Track info
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView trackInfoScrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (trackInfoScrollView != null) {
                            trackInfoScrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    trackInfoScrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }

            }
        } else if (id == 3) {   // Getting track info
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.source.isLive()) {
                    // For live streams a fetch runs only when shouldFetchStreamInfo(item.uri) returns true.
                    // Otherwise the dialog opens at once with an empty result.
                    if (shouldFetchStreamInfo(item.uri)) {
                        trackInfoItem = item;
                        final MetadataTask.ContentReceiver listener = new MetadataTask.ContentReceiver() {

                            @Override
                            public void onReceiveContent(DownloadResult status) {
                                showTrackInfo(item, status);
                            }

                        };
                        MetadataTask streamInfoTask = new MetadataTask(listener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    trackInfoItem = item;
                    final DownloadReceiver listener = new DownloadReceiver() {

                        @Override
                        public void onReceiveDownload(DownloadResult status) {
                            showTrackInfo(item, status);
                        }

                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String url = item.uri;
                            // The asset path joins a non-empty folder and the URI, e.g. folder
                            // "audio" and URI "a.mp3" give "audio/a.mp3". An empty or null folder
                            // leaves the URI as it is, and without a playlist
                            // Playlist.ASSET_FOLDER is used.
                            String folder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
                            String path = ((folder != null) && (!"".equals(folder))) ? folder + "/" + url : url;
                            assetInfoTask.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        showTrackInfo(item, DownloadResult.empty());
                                    }

                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(item.uri);
                    }
                }
            } else {
                // With no pending item, for example a progress dialog restored with nothing to
                // fetch, both dialogs are removed. This goes through the handler rather than
                // happening inside the prepare callback.
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public final void run() {
                            removeDialog(3);
                            removeDialog(2);
                        }

                    });
                }
            }
        }
    }

    /**
     * When an expandable playlist comes back to the front, it is refreshed according to the
     * manager's status. An expanded but unsaved playlist is expanded again, and a saved one is
     * reloaded if it is older than a day. Other statuses leave it as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();
            final PlaylistStatus status = Audio191870_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is retaining this instance. onPause clears the mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the fields that onCreate reads back, under the same keys. The dialog scroll is read
     * from the live view only while the info dialog is showing; otherwise no scroll is stored.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service with a START intent unless a bind is already in place or
     * requested. It registers the three receivers once, since null fields mark unregistered ones,
     * and syncs the seek bar. onStop undoes each of these steps, so onStart and onStop must stay
     * paired.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            final Intent startIntent = new Intent("com.VelvoRo.CantosdeColeiroMateiro.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // Define an Intent Filter to listen for updates
            final IntentFilter audioServiceFilter = new IntentFilter(
                    "com.VelvoRo.CantosdeColeiroMateiro.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.VelvoRo.CantosdeColeiroMateiro.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.VelvoRo.CantosdeColeiroMateiro.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.VelvoRo.CantosdeColeiroMateiro.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.VelvoRo.CantosdeColeiroMateiro.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                this.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter(
                    "com.VelvoRo.CantosdeColeiroMateiro.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.VelvoRo.CantosdeColeiroMateiro.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                this.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter playlistManagerFilter = new IntentFilter(
                    "com.VelvoRo.CantosdeColeiroMateiro.Audio191870.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction(
                    "com.VelvoRo.CantosdeColeiroMateiro.Audio191870.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction(
                    "com.VelvoRo.CantosdeColeiroMateiro.Audio191870.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction(
                    "com.VelvoRo.CantosdeColeiroMateiro.Audio191870.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction(
                    "com.VelvoRo.CantosdeColeiroMateiro.Audio191870.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistManagerFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It cancels
     * the cache sweep, unbinds the service and unregisters the receivers. The cached title and
     * seek bar views are dropped so the next onStart looks them up again. The spinner is hidden
     * even if a manager job is still running.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio191870_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSweepTask != null) {
            cacheSweepTask.cancel(true);
            cacheSweepTask = null;
        }
        // A bind that was requested but never connected still needs unbindService, which is why
        // serviceStarted is checked as well.
        if (serviceBound || serviceStarted) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Shows the refresh spinner now if the menu item exists. Otherwise it records the request so
     * onCreateOptionsMenu can show it later.
     */
    private void showProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the spinner and any request still waiting for the menu.
     */
    private void hideProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Refreshes both indicators from the stored modes.
     */
    private void applyModes() {
        updateShuffleIndicator(loadPlaylistMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    /**
     * Reads the stored shuffle mode, defaulting to SEQUENTIAL when none is stored. Enum.valueOf
     * throws on an unknown stored name rather than returning null, so the fallback chain below
     * runs only when no preferences object is returned.
     */
    private Playlist.PlaylistMode loadPlaylistMode() {
        Playlist.PlaylistMode playlistMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.VelvoRo.CantosdeColeiroMateiro.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            playlistMode = Playlist.PlaylistMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE",
                    Playlist.PlaylistMode.SEQUENTIAL.name()));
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
     * Same pattern for repeat mode, defaulting to OFF, with the playlist, the service and OFF as
     * fallbacks when no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.VelvoRo.CantosdeColeiroMateiro.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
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

    /**
     * Shows the current playlist: the first call creates the adapter, and later calls swap the
     * playlist into it. The scroll is restored from the saved listIndex. A pending refresh starts
     * track 0 only when the service is stopped, or paused on a different playlist, so playback of
     * this list is not restarted.
     */
    private void setupList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio191870));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int initialPosition = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(initialPosition);
                }
            }
            if (pendingPlaylistRefresh && (playlist != null) && (audioService != null)) {
                final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && (!samePlaylist))) {
                    playTrack(0);
                }
                pendingPlaylistRefresh = false;
            }
        }

    }

    /**
     * Makes index the playlist's current track and asks the service to play it. It does so only
     * when the adapter has an item at that index and the service is connected; otherwise only the
     * cursor moves. The cached title view is dropped so the next seek bar update rereads the
     * now-playing text. When the service is not bound, the play intent is reused to bind again.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (((adapter != null) ? adapter.getItem(index) : null) != null && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Also records the text in statusText, so it survives recreation through the instance state.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Pause is shown and play hidden only when playing is true and the service holds this
     * playlist. In every other case play is shown.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isThisList = (playing && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isThisList) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isThisList) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rewinds the seek bar and shows "0:00" without touching the player.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Looks up the seek bar again every call, because onStop drops it. It is enabled only while
     * the service holds this playlist. For a prepared track it sets the maximum to the duration,
     * shows position and total time ("0:00" for -1 values) and starts the once-a-second poll if
     * playing. The touch listener seeks the player only while the service still holds this
     * playlist, but always updates the time text.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isPlayingThisPlaylist())) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only after playTrack or onStop has
                    // dropped the cached view.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    final int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        // Only react when the user changes the progress
                        if (fromTouch && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            Audio191870.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The flag blinkVisible is left as it is, so a later startBlink continues the toggle from that
     * state.
     */
    private void stopBlink() {
        // Stop the blink timer and show the current time again.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Blinking marks a paused track; the state receiver and the connection callback start it on
     * Paused, and every other state stops it.
     */
    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Handles playlist manager broadcasts. LOADED and EXPANDED adopt the manager's playlist, apply
     * the stored modes, reconcile with the service, redraw the list and indicators, and hand the
     * list to the service. They skip that hand-off when there is no service or it holds a
     * different non-null playlist. LOADED also saves the list and restores the seek bar and
     * blinking, while EXPANDED hides the spinner. NOT_LOADED falls back to expanding. ERROR hides
     * the spinner for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean playThroughService = true;

            final String action = intent.getAction();
            if ("com.VelvoRo.CantosdeColeiroMateiro.Audio191870.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // A service with a null playlist keeps playThroughService true, so it receives
                // this list.
                if ((audioService == null) || ((audioService.getPlaylist() != null) &&
                        !audioService.getPlaylist().isSameAs(playlist))) {
                    playThroughService = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.PlaylistMode playlistMode = loadPlaylistMode();

                Playlist loadedPlaylist = Audio191870_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    mergePlaylist(playlist);
                    setupList();
                    applyModes();
                    savePlaylist();
                    if (playThroughService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if ((audioService != null) && isPlayingThisPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlink();
                    }
                }
            } else if ("com.VelvoRo.CantosdeColeiroMateiro.Audio191870.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.VelvoRo.CantosdeColeiroMateiro.Audio191870.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if ((audioService == null) || ((audioService.getPlaylist() != null) &&
                        !audioService.getPlaylist().isSameAs(playlist))) {
                    playThroughService = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.PlaylistMode playlistMode = loadPlaylistMode();

                Playlist expandedPlaylist = Audio191870_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    mergePlaylist(playlist);
                    setupList();
                    applyModes();
                    if (playThroughService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideProgress();
            } else if (!"com.VelvoRo.CantosdeColeiroMateiro.Audio191870.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.VelvoRo.CantosdeColeiroMateiro.Audio191870.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                final String statusString = intent.getStringExtra(
                        "com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant; Enum.valueOf throws
                    // otherwise.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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
     * Reconciles a newly arrived playlist with the service. When the service's list does not match
     * the activity's current playlist field and is not the same as the new one, it returns without
     * touching the service. Otherwise it finds the service's current track in the new list, first
     * by the service list's own index and then by item or URI. It sets that as current when valid,
     * copies the player state and hands the list to the service. A service with no list simply
     * receives the new one.
     */
    private void mergePlaylist(final Playlist playlist) {
        if ((audioService != null) && (playlist != null)) {
            Playlist otherPlaylist = audioService.getPlaylist();
            if (otherPlaylist != null) {
                Playlist.reset();
                if (!otherPlaylist.matches(this.playlist)) {
                    if (!otherPlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // The playlist may have been reordered; find the service's current track in it.
                    int serviceTrackIndex = otherPlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it still points at the item the
                    // service is playing. Otherwise the item is searched in the new list, first as
                    // an item and then by its URI, and -1 means not found.
                    if ((serviceTrackIndex == -1) || (!AudioItem.isSameTrack(otherPlaylist.getItem(serviceTrackIndex),
                            audioService.getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            serviceTrackIndex = playlist.indexOf(currentItem);
                            if (serviceTrackIndex == -1) {
                                serviceTrackIndex = playlist.indexOf(currentItem.uri);
                            }
                        } else {
                            serviceTrackIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(serviceTrackIndex)) {
                        playlist.setCurrentIndex(serviceTrackIndex);
                    }
                }
                playlist.playerState = audioService.getState();
            }
            // Reached in every case except the early return, including when the service held no
            // playlist.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.VelvoRo.CantosdeColeiroMateiro.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
        }

    }

}
