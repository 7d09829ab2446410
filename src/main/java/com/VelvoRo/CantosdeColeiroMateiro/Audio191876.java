/*
 * Shows a playlist of audio tracks with play, pause, seek, shuffle and repeat controls, and drives
 * a bound background AudioService that does the playing. Expandable playlists come from the
 * Audio191876_PlaylistManager service: this activity starts it with LOAD, SAVE or EXPAND intents
 * and it answers through broadcasts to PlaylistManagerReceiver, while other playlists are built
 * directly from resource arrays in onCreate. onStart binds the audio service and registers the
 * broadcast receivers, onStop undoes both, and the service's broadcasts keep the seek bar, title
 * and buttons in step. Per-track context actions send intents to the audio, cache and set-ringtone
 * services; ringtone actions first pass a write-settings step and then a storage-permission step,
 * carried across callbacks in pendingPermissionType and pendingItemPosition. Track info opens a
 * progress dialog whose task fills the fields that the info dialog then displays.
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
 * Implements the click listener for the music control buttons and both adapter callbacks, so the
 * playlist adapter reports row taps to onItemClick and asks this activity to build each row's
 * context menu.
 */
public class Audio191876 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackSelectListener, PlaylistAdapter.ContextMenuListener {

    /**
     * -1 means the app label id has not been resolved yet; onCreate fills it from AppLabels only
     * in that case.
     */
    int appLabelId = -1;

    /**
     * Set-as request code waiting on a permission answer: 1 is ringtone, 2 is notification sound,
     * 3 is alarm sound, and -1 means nothing is pending. It is the same code passed to
     * requestPermissions, so onRequestPermissionsResult can map the answer back to a ringtone
     * type.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist row the pending set-as request applies to, or -1. It is set and cleared together
     * with pendingPermissionType, so both are either valid or both -1.
     */
    private int pendingItemPosition = -1;

    /**
     * Replaced from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private static boolean firstRun = true;
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable asks it
     * whether Up navigation can reach a parent.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();   // deals with Up and Back navigation logic

    /**
     * The list on screen. Non-expandable playlists are built in onCreate; expandable ones arrive
     * from the playlist manager through the LOADED or EXPANDED broadcasts. On service connection
     * it may be swapped for the service's own playlist instance when both describe the same list.
     */
    private Playlist playlist;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * When true, the next refreshPlaylistView or service connection starts track 0 and clears the
     * flag; onCreate resets it to false.
     */
    private boolean refreshPending;

    /**
     * Filled in onServiceConnected and cleared in onDestroy. It stays null until binding
     * completes, which is why nearly every control action checks it before sending an intent.
     */
    private AudioService audioService;                  // the background Audio Service
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean serviceBound;                       // if the service is active
    private AudioServiceReceiver audioReceiver;

    /**
     * Filled by cacheConnection. While it is null, download and delete actions fall back to
     * starting AudioCacheService with an intent, and cache-only actions such as cancel do nothing.
     */
    private AudioCacheService cacheService;                   // the background Cache Service
    private boolean cacheBound;
    private AudioCacheStore cacheStore;
    /**
     * Cancelled and dropped in onStop so no background pass outlives the visible activity.
     */
    private CacheSyncTask cacheSyncTask;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private Toast toast = null;

    private int activeColor = -536870913;
    /**
     * Derived from activeColor in applyThemeColor and used to tint the shuffle and repeat
     * indicators when their mode is off.
     */
    private int inactiveColor = -536870913;
    private int backgroundColor;                        // music controls background

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * with the instance state, and the service receiver compares it with the no_track string to
     * decide whether to blank the title.
     */
    private String statusText;

    /**
     * True from the moment bindService is called until onStop; it stops onStart from issuing a
     * second bind while the first one is still pending, since serviceBound only turns true once
     * the connection callback runs.
     */
    private boolean serviceBinding = false;

    private boolean playlistExpandable;                 // can this playlist be expanded?
    private MenuItem refreshMenuItem;
    private boolean needRefreshAction;                  // is there a Refresh menu item?
    /**
     * Set when showRefreshProgress runs before the refresh menu item exists; onCreateOptionsMenu
     * then shows the spinner once the item is created.
     */
    private boolean progressPending;                    // show the refresh progress?

    private boolean showRingtoneOption = true;          // show Set Ringtone in context menu?
    private boolean showNotificationOption = true;      // show Set as Notification in context menu?
    private boolean showAlarmOption = true;              // show Set as Alarm in context menu?
    private boolean showShareOption = true;             // show Share Song in context menu?
    private boolean showShareButton = true;             // show the Share action?

    private boolean blinkVisible = false;               // is the blinking view visible?

    private int displayRotation = -1;                  // current display (window) rotation

    /**
     * Set while the framework retains a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Created with the activity on the main thread; task callbacks post dialog changes through it
     * so removeDialog and showDialog run on the UI thread.
     */
    private final Handler mainHandler = new Handler();  // for switching back to the UI thread
    /**
     * Item whose info is being fetched while progress dialog 3 is up. It is saved with the
     * instance state so the fetch can restart after the activity is recreated, and cleared when
     * the fetch ends, fails or is cancelled.
     */
    private AudioItem pendingTrackItem;                 // we have a track we're getting info for
    boolean showingTrackInfo;                           // are we showing track info?
    private View trackInfoView;                         // the track info view
    String trackInfoTitle;                              // song title
    String trackInfoArtist;                             // artist
    String trackInfoAlbum;                              // album
    String trackInfoYear;                               // year
    String trackInfoShoutcast;                          // ShoutCast stats
    String trackInfoDescription;                        // song description
    /**
     * Read from the scroll view in onSaveInstanceState and reapplied after layout by
     * onPrepareDialog.
     */
    int trackInfoScrollY;                               // scroll position in trackInfoView
    /**
     * Cancelled when the progress dialog is cancelled or the activity is destroyed; showTrackInfo
     * clears it when a result arrives.
     */
    TrackInfoTask trackInfoTask;                        // metadata task
    /**
     * shouldFetchStreamInfo compares a stream URI against this value; when they are equal, no server
     * query is made and the dialog opens without stream stats.
     */
    volatile String lastBadUrl;                         // keep from trying the same bad link over and over

    /**
     * Negative positions such as RecyclerView.NO_POSITION are ignored rather than passed to
     * playTrack.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * Each entry's group id selects the action and its item id carries the row position, so
     * onContextItemSelected reads the position back from getItemId. Nothing is added when the
     * playlist is missing or the index is out of range.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // The track info entry is offered only when the row resolves to an item.
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Devices whose telephony manager reports PHONE_TYPE_NONE get no ringtone entry.
            if (showRingtoneOption && hasTelephony()) {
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

    @Override // AndromoActivity
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override // AndromoActivity
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override // AndromoActivity
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared helper with the "material" style key.
     */
    @Override // AndromoActivity
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override // AndromoActivity
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override // AndromoActivity
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Request code 50 is the one requestWriteSettingsAndSetAs uses for the system write-settings
     * screen. If the permission is now granted, the saved request moves on to the storage step;
     * otherwise it is dropped. The base class sees every result either way.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {                    // returned from the write settings screen
            if (canWriteSettings()) {
                // Both pending values must still be set; a cancelled or already finished request
                // leaves them at -1 and is not resumed.
                if (pendingPermissionType != -1 && pendingItemPosition != -1) {
                    requestStorageAndSetAs(pendingPermissionType, pendingItemPosition);
                }
            } else {
                pendingPermissionType = -1;
                pendingItemPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the music control buttons by view id; an id not listed here is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands this activity's playlist to the service first, so the service plays
                // the list on screen, then starts it at the local current index (0 without a
                // playlist). The player-type extra 0 matches the one onStart sends.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop ) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev ) {
                // When the service is playing this playlist, the service moves to the previous
                // track. Otherwise only the local current index moves and the list is redrawn so
                // the highlighted row follows.
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    // playlistView is set unconditionally in onCreate, so it is expected to be
                    // present here.
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next ) {
                // Same split as for previous: service step when this playlist is playing, local
                // step otherwise, with MANUAL as the advance reason.
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if  (id == R.id.indicator_shuffle ) {
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if  (id == R.id.indicator_repeat ) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new state
                // each time.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:                        // do nothing
                        break;
                }
            }
        }
    }

    /**
     * The item id holds the row position set when the menu was built, and the group id picks the
     * action. Every handled group ends with true; unknown groups, and items with no position, go
     * to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;
        int position = item.getItemId();
        if (position != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 share one flow: when system settings are already writable they go
                // straight to the storage-permission step, otherwise they first ask for
                // write-settings access.
                case 1: {       // set selected item as Ringtone
                    if (showRingtoneOption) {
                        if (canWriteSettings()) {
                            requestStorageAndSetAs(1, position);
                        } else {
                            requestWriteSettingsAndSetAs(1, position);
                        }
                    }
                    break;
                }
                case 2: {       // set selected item as Notification
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            requestStorageAndSetAs(2, position);
                        } else {
                            requestWriteSettingsAndSetAs(2, position);
                        }
                    }
                    break;
                }
                case 3: {       // set selected item as Alarm
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            requestStorageAndSetAs(3, position);
                        } else {
                            requestWriteSettingsAndSetAs(3, position);
                        }
                    }
                    break;
                }
                // Shares a plain-text line describing the track through ACTION_SEND, falling back
                // to a generic line with the app label when the description is empty. A missing
                // item or playlist shows an error toast instead.
                case 4: {       // share audio file with another app
                    if (showShareOption) {
                        Intent sendIntent;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);        // get item associated with position
                            if (audioItem != null) {
                                String trackInfo = buildNowPlayingText(audioItem);
                                if (trackInfo.length() == 0) {
                                    trackInfo = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                                }
                                sendIntent = new Intent();                          // build a message
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");                   // plain (txt file) mime type
                                sendIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);  // include text data from message
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                sendIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            sendIntent = null;
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }
                // Stores the item and opens progress dialog 3; onPrepareDialog for that id starts
                // the actual fetch.
                case 6: {       // show track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Queues a download that plays when done. Live sources and non-downloadable items
                // are skipped. With a bound cache service the call is direct and the break leaves
                // the switch; otherwise a DOWNLOAD intent starts AudioCacheService with the
                // autoplay extra.
                case 11: {      // add to cache and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                                break;
                            }
                            Intent intent = new Intent("com.VelvoRo.CantosdeColeiroMateiro.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                    break;
                }
                // Same as the previous group but queues the download without autoplay.
                case 12: {      // add to cache without playing
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.VelvoRo.CantosdeColeiroMateiro.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                }
                // Cancelling needs a bound cache service; there is no intent fallback for it.
                case 13: {      // cancel download
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both start the row through playTrack.
                case 14:        // play track
                    playTrack(position);
                    break;
                case 15:        // play track
                    playTrack(position);
                    break;
                // Pausing acts only when the service is playing this playlist and the row is its
                // current track; any other row leaves playback alone. Autoplay is switched off
                // before the pause intent is sent.
                case 16: {      // pause track
                    if (audioService != null && playlist != null
                            && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position))) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }
                case 17: {      // stop track
                    if (audioService != null && playlist != null
                            && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position))) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }
                // Rewinding the row that is playing in the service seeks it to 0 and also resets
                // its cached progress; any other row only gets its cached progress reset, which
                // needs the cache service. The list is redrawn only when one of these happened.
                case 18: {      // rewind track to the start
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getTrackUri(position), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getTrackUri(position), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached copy directly when the cache service is bound, otherwise by
                // sending a DELETE intent to AudioCacheService.
                case 19: {      // delete from cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                                break;
                            }
                            Intent intent = new Intent("com.VelvoRo.CantosdeColeiroMateiro.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                    break;
                }
                // Returns the base result at once, so the true result below is not applied to
                // unknown groups.
                default:
                    return super.onContextItemSelected(item);
            }
            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Inflates the music controls, wires the buttons, sets up the list, restores saved state, then
     * picks where the playlist comes from. Saved state is read before the playlist choice because
     * showingTrackInfo and restoringTrackInfo decide how old a saved playlist may be.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio191876_activity_title);
        // The controls live in a ViewStub; if inflating it yields nothing, the stub is hidden so
        // no empty area remains.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the id the inflated layout declares for itself instead of
            // replacing it.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseVisibility toggles them later;
        // the other buttons only need their listener.
        if (playButton == null) { playButton = (ImageButton)findViewById(R.id.play); }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) { pauseButton = (ImageButton)findViewById(R.id.pause); }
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
        // The list view is expected in the layout; a row count change does not resize it because
        // setHasFixedSize is true.
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        if (appLabelId == -1) {
            appLabelId = AppLabels.getDefaultColor(this);
        }
        boolean restoringTrackInfo = false;
        // restoringTrackInfo is true when a fetch was still pending, or else follows
        // showingTrackInfo, so either case keeps the saved playlist from being reloaded with a
        // one-day age limit.
        if (savedInstanceState != null) {                                       // do we have a saved instance state?
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved status text back into the track title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        refreshPending = false;
        // When the manager is already loading or expanding, no second request is sent; the
        // playlist arrives later through PlaylistManagerReceiver. A brand-new activity still works
        // out from the resource arrays whether the playlist is expandable and so needs a Refresh
        // action.
        if (Audio191876_PlaylistManager.isLoadingOrExpanding(this)) {                          // playlist manager is already loading it
            if (savedInstanceState == null) {                                       // brand-new!
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio191876_track_types, R.array.Audio191876_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion shows the refresh spinner, or marks it pending until the menu
            // item exists.
            if (Audio191876_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            // Expandable playlists are loaded from the saved file through the manager; others are
            // built synchronously right here from the track arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio191876_track_types, R.array.Audio191876_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Normally a saved playlist up to one day old (DateUtils.DAY_IN_MILLIS, 86,400,000
                // ms) is accepted; while track info is shown or being restored the limit passed is
                // 0 instead.
                long maxAgeMillis = (!showingTrackInfo && !restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAgeMillis);         // load a saved playlist (or expand a new one)
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same key that expandPlaylist uses for this activity's playlist.
                expander.playlistKey = "Audio191876/playlist_665620_495624_191876";
                Playlist.PlaylistExpander expanderTracks = expander.withTracks(this, R.array.Audio191876_track_files,
                        R.array.Audio191876_track_titles, R.array.Audio191876_track_descriptions, R.array.Audio191876_track_types);
                expanderTracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Shuffle and repeat modes come from the shared preferences, so the built playlist
                // starts in the user's last chosen modes.
                expanderTracks.playlistMode = getShuffleMode();
                expanderTracks.repeatMode = getRepeatMode();
                expanderTracks.className = this.getClass().getName();
                playlist = expanderTracks.build();
                refreshPlaylistView();
            }
        }

        // Volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the current display rotation in displayRotation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 takes the colors from the toolbar theme; onToolbarSwatchReady may later
        // reapply them with a palette accent.
        applyThemeColor(-1);
    }

    /**
     * Managed dialogs: id 2 shows track info and id 3 is the progress dialog while info is
     * fetched. A managed dialog is created once and re-prepared by onPrepareDialog on each
     * showDialog, which is why removeDialog(3) is used to discard the progress dialog so the next
     * showDialog(3) prepares a fresh fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {                                   // track info
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Both OK and cancel clear showingTrackInfo, so onPrepareDialog stops
                            // refilling the dialog and onSaveInstanceState stops saving its scroll
                            // position.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case 3: {                                   // getting track info
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task, forgets the pending
                // item and removes the dialog; nothing happens when no task exists.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share is pinned to the toolbar with a themed icon or removed, and Refresh is kept only for
     * playlists that can be refreshed. A spinner requested before the menu existed is applied here
     * once the item is available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareButton) {
            MenuItem  item = menu.findItem(R.id.share);             // update icon to match theme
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
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Uses the base class's three-argument overload with the already inflated menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any running info task, drops the service reference and stops the blink timer so
     * nothing touches this activity after it is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        stopBlinking();
    }

    /**
     * Share prefers the service's now-playing text while it is prepared, adding the stream URI for
     * streams, then falls back to the local current item, and finally to a generic line with the
     * app label.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.share: {        // share audio file with another app
                String trackInfo = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        trackInfo = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isStream()) {
                        if (trackInfo.length() > 0) { trackInfo += " "; }
                        trackInfo += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackInfo = buildNowPlayingText(playlist.getCurrentItem());        // get text description of item
                }
                // Falls back to a generic line built from the app label.
                if (trackInfo.length() == 0) {
                    trackInfo = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                }
                Intent sendIntent = new Intent();                   // build a message
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");                   // plain (txt file) mime type
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);  // include text data from message
                startActivity(sendIntent);
                result = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            // Saves the scroll position and player state before starting a full expansion, since
            // the refreshed list replaces the current one.
            case R.id.refresh:
                savePlayerState();
                expandPlaylist();
                result = true;
                break;
            // Shuffle entries leave result false, so the base class also sees the selection
            // afterwards.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                result = false;
                break;
            // Repeat entries are handled only when a playlist exists; otherwise they fall through
            // to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            // This entry only reports, through a toast, that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            default:
                result = false;
                break;
        }
        if (! result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Saves scroll position and player state every time the activity leaves the foreground, so
     * refreshPlaylistView can restore the scroll position later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlayerState();
        this.retainingInstance = false;
    }

    /**
     * For id 2, fills each section of the info view. The title falls back to track_has_no_title;
     * the artist, album, year, stats and description sections are shown only when their text is
     * non-empty, and their heading, divider line and text are hidden together otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView  != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else { textView.setText(getString(R.string.track_has_no_title)); }
                }
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView  != null) { headingView.setVisibility(View.VISIBLE); }
                    if (lineView  != null) { lineView.setVisibility(View.VISIBLE); }
                    if (textView  != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView  != null) { headingView.setVisibility(View.GONE); }
                    if (lineView  != null) { lineView.setVisibility(View.GONE); }
                    if (textView  != null) { textView.setVisibility(View.GONE); }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView  != null) { headingView.setVisibility(View.VISIBLE); }
                    if (lineView  != null) { lineView.setVisibility(View.VISIBLE); }
                    if (textView  != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView  != null) { headingView.setVisibility(View.GONE); }
                    if (lineView  != null) { lineView.setVisibility(View.GONE); }
                    if (textView  != null) { textView.setVisibility(View.GONE); }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView  != null) { headingView.setVisibility(View.VISIBLE); }
                    if (lineView  != null) { lineView.setVisibility(View.VISIBLE); }
                    if (textView  != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView  != null) { headingView.setVisibility(View.GONE); }
                    if (lineView  != null) { lineView.setVisibility(View.GONE); }
                    if (textView  != null) { textView.setVisibility(View.GONE); }
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView  != null) { headingView.setVisibility(View.VISIBLE); }
                    if (lineView  != null) { lineView.setVisibility(View.VISIBLE); }
                    if (textView  != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView  != null) { headingView.setVisibility(View.GONE); }
                    if (lineView  != null) { lineView.setVisibility(View.GONE); }
                    if (textView  != null) { textView.setVisibility(View.GONE); }
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView  != null) { headingView.setVisibility(View.VISIBLE); }
                    if (lineView  != null) { lineView.setVisibility(View.VISIBLE); }
                    if (textView  != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog has laid out its
                        // content, restoring the position saved in trackInfoScrollY.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView  != null) { headingView.setVisibility(View.GONE); }
                    if (lineView  != null) { lineView.setVisibility(View.GONE); }
                    if (textView  != null) { textView.setVisibility(View.GONE); }
                }
            }
        } else if (id == 3) {
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                // Live sources ask the stream server for stats unless the URI equals lastBadUrl. A
                // failed query records its URL there, so reopening info for the same stream skips
                // the query and shows the item's own fields.
                if (audioItem.source.isLive()) {    // streaming? check the URL is valid, and ask server for info
                    if (shouldFetchStreamInfo(audioItem.uri)) {
                        pendingTrackItem = audioItem;
                        MetadataTask.ContentReceiver listener = new MetadataTask.ContentReceiver() {
                            @Override
                            public void onReceiveContent(final DownloadResult result) {
                                showTrackInfo(audioItem, result);
                            }
                            @Override
                            public void failure(final String url) {
                                lastBadUrl = url;
                                showTrackInfo(audioItem, DownloadResult.empty());
                            }
                        };
                        MetadataTask shoutcastTask = new MetadataTask(listener);
                        this.trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(audioItem.uri);
                    } else { showTrackInfo(audioItem, DownloadResult.empty()); }
                } else {                            // on demand, load audio file info and metadata
                    pendingTrackItem = audioItem;
                    DownloadReceiver listener = new DownloadReceiver() {
                        @Override
                        public void onReceiveDownload(final DownloadResult result) {
                            showTrackInfo(audioItem, result);
                        }
                        @Override
                        public void failure(final String uri) {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    };
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        this.trackInfoTask = assetTask;
                        try {
                            String uri = audioItem.uri;
                            // The asset path joins the playlist folder (or the default asset
                            // folder when there is no playlist) with the item URI; for folder
                            // "audio" and URI "a.mp3" that gives "audio/a.mp3", and a null or
                            // empty folder leaves the URI alone.
                            String folder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
                            String path = folder != null && ! "".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask infoTask = new RemoteInfoTask(listener);
                        this.trackInfoTask = infoTask;
                        infoTask.execute(audioItem.uri);
                    }
                }
            } else {
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Each time the menu is shown, checks the submenu entries that match the shuffle and repeat
     * modes stored in the preferences.
     */
    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                item = sub.findItem(getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                int repeatId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    // Any other repeat mode checks the Off entry.
                    default:
                        repeatId = R.id.repeat_mode_off;
                        break;
                }
                item = sub.findItem(repeatId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the set-as types passed to requestPermissions; a grant applies that
     * type to the pending row. The pending values are cleared afterwards on every path, including
     * refusal and unknown codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingItemPosition = -1;
    }

    /**
     * Only expandable playlists are reloaded here: an EXPANDED status triggers a fresh expansion,
     * a SAVED status reloads the file with the one-day age limit, and any other status leaves the
     * playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio191876_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys match those onCreate reads back. The pending item is stored only when present, and
     * the info dialog's scroll position is read live from its view while the dialog is open.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (pendingTrackItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        state.putString("LastBad7Html", lastBadUrl);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", progressPending);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service once, guarded by serviceBound and serviceBinding, and registers each
     * receiver only when it is not already registered. The final updateSeekBar usually finds no
     * service yet and disables the seek bar until onServiceConnected calls it again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if it is not running; the intent carries the
            // START action and player type 0.
            Intent firstIntent = new Intent("com.VelvoRo.CantosdeColeiroMateiro.audio.action.START", null,
                    this, AudioService.class);
            firstIntent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.PLAYER_TYPE", 0);
            bindService(firstIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Listens for playback state, now-playing text, position, track and error broadcasts from
        // the audio service.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.VelvoRo.CantosdeColeiroMateiro.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.VelvoRo.CantosdeColeiroMateiro.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.VelvoRo.CantosdeColeiroMateiro.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.VelvoRo.CantosdeColeiroMateiro.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.VelvoRo.CantosdeColeiroMateiro.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
            }
        }

        // get set ringtone results
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.VelvoRo.CantosdeColeiroMateiro.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.VelvoRo.CantosdeColeiroMateiro.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // get playlist manager state change broadcasts
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.VelvoRo.CantosdeColeiroMateiro.Audio191876.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.VelvoRo.CantosdeColeiroMateiro.Audio191876.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.VelvoRo.CantosdeColeiroMateiro.Audio191876.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.VelvoRo.CantosdeColeiroMateiro.Audio191876.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.VelvoRo.CantosdeColeiroMateiro.Audio191876.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then undoes
     * what onStart set up: unbinds when bound or still binding, and unregisters each receiver.
     * Dropping the cached title and seek bar views stops progressUpdater and makes later updates
     * look the views up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && ! Audio191876_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // With trackTitleView null, the next updateSeekBar also refreshes the title from the
        // service.
        trackTitleView = null;

        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * A color of -1 means no swatch, so the controls keep their background; the accent color is
     * always passed on to applyThemeColor.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int accentColor) {
        if (color != -1) {
            backgroundColor = color;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(backgroundColor);
            }
        }
        applyThemeColor(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Applies the mode to both the local playlist and the service's playlist. The service copy is
     * reshuffled only when sharesTracksWith reports it does not share tracks with the local list.
     * The mode is saved under PLAYLIST_MODE, which getShuffleMode reads, and the toast is skipped
     * for null or empty text, as menu selections pass.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String toast) {
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                boolean sameTracks = playlist == null ? false : audioServicePlaylist.sharesTracksWith(playlist);
                if (! sameTracks) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getSharedPreferences("com.VelvoRo.CantosdeColeiroMateiro.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * SHUFFLE only changes the tint to the active color; every other mode also resets the drawable
     * and uses the inactive tint.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode mode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the repeat mode to the service and the local playlist, updates the icon and saves it
     * under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.VelvoRo.CantosdeColeiroMateiro.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable; ALL_TRACKS keeps the plain repeat drawable with
     * the active tint; OFF and anything else use the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * First step for a set-as request when system settings are not writable. The request is
     * remembered, and OK opens the system write-settings screen for this package with request code
     * 50, which onActivityResult handles. Cancel, back or any other button drops the request.
     */
    private void requestWriteSettingsAndSetAs(int requestCode, int position) {
        pendingPermissionType = requestCode;
        pendingItemPosition = position;

        showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent goToSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        goToSettingsIntent.setData(Uri.parse("package:com.VelvoRo.CantosdeColeiroMateiro"));
                        startActivityForResult(goToSettingsIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingItemPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingItemPosition = -1;
            }
        });
    }

    /**
     * Before API 23 (Build.VERSION_CODES.M) the answer is always true; from API 23 on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Second step: writing the ringtone needs WRITE_EXTERNAL_STORAGE. Without it, a rationale
     * dialog comes first when the system asks for one, otherwise the permission is requested
     * straight away, using the set-as type as request code. With the permission already granted,
     * the ringtone is set at once and the pending values cleared.
     */
    private void requestStorageAndSetAs(int requestCode, int position) {
        pendingPermissionType = requestCode;
        pendingItemPosition = position;
        int permissionCheckResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheckResult != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio191876.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingItemPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemPosition = -1;
                    }
                });
            } else {                                    // request permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {                                        // permission is already available
            // Type 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM; other
            // codes do nothing.
            switch (requestCode) {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingItemPosition = -1;
        }
    }

    // message dialog whose buttons share one click listener
    private void showChoiceDialog(String message, DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Reuses one Toast so quick repeated toggles replace the visible message instead of queueing
     * several.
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
     * With -1, activeColor comes from the text color of the toolbar theme, if that theme attribute
     * resolves; otherwise the given palette color is used. inactiveColor is derived from it
     * through getInactiveColor, or equals it when the theme cannot be resolved. Shuffle and repeat
     * start with the inactive tint until their update methods set the real state.
     */
    private void applyThemeColor(final int paletteColor) {
        if (paletteColor == -1) {
            int resId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeContext(this, resId));
            }
        } else {
            activeColor = paletteColor;
        }
        inactiveColor = activeColor;
        int resId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeContext(this, resId), activeColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Assumes telephony is present when no telephony manager is available; only PHONE_TYPE_NONE
     * counts as absent.
     */
    private boolean hasTelephony() {
        boolean has = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                has = false;
            }
        }
        return has;
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid row, not a live stream,
     * and telephony present for the ringtone type. Each failed check shows its own toast.
     * Otherwise SetRingtoneService does the work and reports back through broadcasts to
     * SetRingtoneReceiver.
     */
    private void setRingtone(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (! hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the total-time view up once and caches it.
     */
    private void setTotalTime(String timeText) {
        if (timeTotalView == null) { timeTotalView = (TextView)findViewById(R.id.time_total); }

        if (timeTotalView != null) {
            timeTotalView.setText(timeText);
        }
    }

    /**
     * Marks the row current in the local playlist, then plays it only when the adapter has an item
     * there and the service is bound. Clearing trackTitleView makes the next updateSeekBar refresh
     * the title. When the service is not yet bound, the play intent is also used to bind it;
     * otherwise the seek bar is refreshed at once.
     */
    private void playTrack(int position) {
        if (playlist != null) { playlist.setCurrentIndex(position); }
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.TRACK_INDEX", position);
            startService(playIntent);

            trackTitleView = null;

            if (! serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Looks the current-time view up once and caches it; startBlinking relies on this cached view.
     */
    private void setCurrentTime(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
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
     * Stores an empty playlist shell with this activity's key, modes and class name as the
     * manager's current playlist, then sends EXPAND with the track array resource ids, the save
     * file name and save-after-expanding set. The result arrives as a PLAYLIST_EXPANDED broadcast,
     * and the spinner stays up until then or until an expansion error.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.VelvoRo.CantosdeColeiroMateiro.Audio191876.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio191876_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistKey = "Audio191876/playlist_665620_495624_191876";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playlistMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = this.getClass().getName();     // remember activity we got this from
        Audio191876_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.FILES_RES_ID", R.array.Audio191876_track_files);
        expandIntent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio191876_track_titles);
        expandIntent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio191876_track_descriptions);
        expandIntent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio191876_track_types);
        expandIntent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.FILENAME", "Audio191876_playlist.json");
        expandIntent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshProgress();
    }

    /**
     * Records the text in statusText even when the title view cannot be found.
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
     * The first call creates the adapter with this activity as context and both listeners; later
     * calls only swap in the current playlist. The scroll position saved by savePlayerState is
     * restored. With refreshPending set, track 0 starts when the service is stopped, or paused on
     * a different playlist.
     */
    private void refreshPlaylistView() {
        if (playlistView != null) {
            if (playlistView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio191876);
                playlistView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (refreshPending && playlist != null && audioService != null) {
                boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && ! isPlayingThisPlaylist)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Reads the repeat mode from the shared preferences, defaulting to OFF; the playlist, the
     * service and finally OFF are used only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.VelvoRo.CantosdeColeiroMateiro.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.VelvoRo.CantosdeColeiroMateiro.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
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

    /**
     * Asks the manager to load the saved file, accepting it only up to maxAgeMillis old. The
     * answer is a LOADED or NOT_LOADED broadcast, and the latter triggers a full expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.VelvoRo.CantosdeColeiroMateiro.Audio191876.PlaylistManager.action.LOAD",
                null, this, Audio191876_PlaylistManager.class);
        loadIntent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.FILENAME", "Audio191876_playlist.json");
        loadIntent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * The playlist is handed to the manager before the SAVE intent so the service saves this list.
     */
    private void savePlaylistFile() {
        Intent saveIntent = new Intent("com.VelvoRo.CantosdeColeiroMateiro.Audio191876.PlaylistManager.action.SAVE",
                null, this, Audio191876_PlaylistManager.class);
        saveIntent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.FILENAME", "Audio191876_playlist.json");
        Audio191876_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), plus the playlist's
     * player state and current track, in this activity's own preferences; refreshPlaylistView
     * reads listIndex back.
     */
    private void savePlayerState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Wraps the description in the listening_to string. Title "Song", artist "A" and year "1999"
     * give "Song (A, 1999)"; a title with no extras gives "Song"; streams then get a space and
     * their URI appended. Without a title the URI alone is used, and a null item gives an empty
     * description.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = title;
                }
                if (item.isStream()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String source = item.uri;
                if (source != null && source.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * True only when the service's playlist isSameAs the one on screen; controls use this to
     * decide whether to act on the service or only on the local list.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * False when there is no cache service or URI; otherwise checks the file at the path the cache
     * service gives for that URI.
     */
    private boolean cachedFileExists(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Looks the seek bar up again each time, since onStop drops it. It is enabled only while the
     * service plays this playlist. When prepared, the maximum is the duration, and a position or
     * duration of -1 shows as 0:00. While playing, progressUpdater is scheduled one second later,
     * and user drags seek the service.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached, which
                    // playTrack and onStop arrange by clearing it.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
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
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });

                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Playing counts only when the service is playing this playlist; exactly one of play and pause
     * is visible afterwards.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        if (playing) { playing = isPlayingPlaylist(); }
        if (playButton == null) { playButton = (ImageButton)findViewById(R.id.play); }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) { pauseButton = (ImageButton)findViewById(R.id.pause); }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Without the menu item yet, the request is remembered in progressPending and applied by
     * onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Always clears progressPending, even when the menu item does not exist.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Null URLs are never fetched.
     */
    private boolean shouldFetchStreamInfo(String url) {
        return url != null && ! url.equals(lastBadUrl);
    }

    /**
     * May be called from task callbacks. The task fields are cleared at once, and the dialog
     * switch happens on the main thread. DownloadResult.empty() is compared by reference and means
     * no server stats. The title then stays plain and the stats text stays empty. Artist, album
     * and year are always cleared, and the description comes from the item.
     */
    private void showTrackInfo(final AudioItem audioItem, final DownloadResult result) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    if (result != null && result != DownloadResult.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (result.getStreamTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + newline + newline + result.getStreamTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // Stats text: online or offline by a non-zero status, then current and
                        // unique listeners, peak, maximum and bitrate, each on its own line using
                        // the platform line separator.
                        trackInfoShoutcast = (result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    // hands the loaded playlist to the audio service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. When the service has no playlist, the
        // new one is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.reset();
                // When the service's playlist neither matches the current local list nor isSameAs
                // the new one, the method returns without handing anything over.
                if (! audioServicePlaylist.matches(playlist)) {
                    if (! audioServicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index if it still points at the item being played;
                    // otherwise searches the new playlist by item, then by URI. Only a valid index
                    // becomes the new current track.
                    int newTrackIndex = audioServicePlaylist.getCurrentIndex();
                    if (newTrackIndex == -1 ||
                            ! AudioItem.isSameTrack(audioServicePlaylist.getItem(newTrackIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            newTrackIndex = newPlaylist.indexOf(audioItem);
                            if (newTrackIndex == -1) {
                                newTrackIndex = newPlaylist.indexOf(audioItem.uri);
                            }
                        } else {
                            newTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newTrackIndex)) {
                        newPlaylist.setCurrentIndex(newTrackIndex);
                    }
                }
                // The new playlist takes over the service's playback state so its rows show the
                // right status.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Needs the cached current-time view, so it does nothing before setCurrentTime has looked that
     * view up; the view is made visible as blinking starts.
     */
    private void startBlinking() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.start();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlinking() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * On connection, takes the service from the binder. If the service already holds a non-empty
     * playlist that isSameAs the local one, that instance replaces the local playlist so both
     * sides share one object; otherwise the service is given the local playlist. Icons are then
     * refreshed from the stored modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            updateSeekBar();
            // A paused service stops the blinking current-time display.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                stopBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();

                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.isSameAs(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A pending refresh starts track 0 once the service is available.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connection, points the cache service at this activity's own cache file,
     * Audio191876_cache.dat.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.switchCache("Audio191876_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheStore = null;
        }
    };

    // blinks the current time view
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = ! blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and time label once a second, reposting itself only while the service
     * reports playing; it stops once playback pauses or stops, or once onStop drops the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * LOADED and EXPANDED both adopt the manager's current playlist, reapply the stored modes,
     * sync it to the service and redraw the list. LOADED also saves the file again and refreshes
     * the seek bar; EXPANDED hides the spinner. NOT_LOADED starts an expansion, and an ERROR whose
     * status is ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
    /*
        Handles broadcast messages from the Playlist Manager service.
     */
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean update;
            String action = intent.getAction();
            if ("com.VelvoRo.CantosdeColeiroMateiro.Audio191876.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist is replaced: true when the service has no playlist
                // or its playlist isSameAs the old local one, false without a service. When true,
                // the service is then forced onto the new list.
                update = (audioService != null) ?
                        (audioService.getPlaylist() == null) ? true : audioService.getPlaylist().isSameAs(playlist) :
                        false;                              // is the service for the same playlist?
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.PlaylistMode currentPlaylistMode = getShuffleMode();
                Playlist savedPlaylist = Audio191876_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {                            // restore saved modes, set views
                    playlist = savedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.playlistMode = currentPlaylistMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the loaded playlist back to the file through the manager.
                    savePlaylistFile();
                    if (update) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                    }
                }
            } else if ("com.VelvoRo.CantosdeColeiroMateiro.Audio191876.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.VelvoRo.CantosdeColeiroMateiro.Audio191876.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                update = (audioService != null) ?
                        (audioService.getPlaylist() == null) ? true : audioService.getPlaylist().isSameAs(playlist) :
                        false;                              // is the service for the same playlist?
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.PlaylistMode currentPlaylistMode = getShuffleMode();
                Playlist savedPlaylist = Audio191876_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {                            // restore saved modes, set views
                    playlist = savedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.playlistMode = currentPlaylistMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (update) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshProgress();
            } else if (!"com.VelvoRo.CantosdeColeiroMateiro.Audio191876.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.VelvoRo.CantosdeColeiroMateiro.Audio191876.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is the name of a PlaylistStatus constant, converted with
                // valueOf.
                String statusText = intent.getStringExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.STATUS");         // get last status update
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
    /*
        Handles broadcast messages from the SetRingtone service.
     */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.VelvoRo.CantosdeColeiroMateiro.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
    /*
        Handles broadcast messages from the AudioCache service.
     */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this playlist. State changes update
     * the title, play and pause buttons, seek bar and blinking, and the list is redrawn after each
     * so rows show the current state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
    /*
        Handles broadcast messages from the Audio service.
     */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.VelvoRo.CantosdeColeiroMateiro.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText = intent.getStringExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.STATE");
                    AudioService.PlaybackState newPlayerState = AudioService.PlaybackState.valueOf(stateText);
                    switch (newPlayerState) {
                        // Preparing shows the pause button and a blinking 0:00 with the new
                        // track's title.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseVisibility(true);
                            startBlinking();
                            if (seekBar != null) { seekBar.setProgress(0); }
                            setCurrentTime("0:00");
                            break;
                        // Stopped resets the seek bar and time to 0:00 and shows play; the title
                        // is blanked unless it already shows the no_track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) { seekBar.setProgress(0); }
                            setCurrentTime("0:00");
                            updatePlayPauseVisibility(false);
                            startBlinking();
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Playing rebuilds the seek bar, which also restarts progressUpdater.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseVisibility(true);
                            startBlinking();
                            break;
                        case Paused:
                            updatePlayPauseVisibility(false);
                            stopBlinking();
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)  {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.VelvoRo.CantosdeColeiroMateiro.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int currentPosition = intent.getIntExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                } else if ("com.VelvoRo.CantosdeColeiroMateiro.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes the no_track string. While the service is stopped, other
                    // text is replaced by an empty title unless the title currently shows
                    // no_track.
                    String text = intent.getStringExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                    setTrackTitle(text);
                } else if (!"com.VelvoRo.CantosdeColeiroMateiro.broadcast.TRACK_CHANGED".equals(action)
                        && "com.VelvoRo.CantosdeColeiroMateiro.broadcast.ERROR".equals(action)) {
                    // Shows the service's error message in place of the track title.
                    String text = intent.getStringExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.ERROR_MESSAGE");
                    if (text != null) {
                        setTrackTitle(text);
                    }
                }
            }
        }
    }

    /**
     * The activity field must be set before execute, since every step reads through it.
     * doInBackground reconciles the cache entries with the playlist and the service state, returns
     * whether anything changed, and onPostExecute redraws the list only in that case.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Audio191876 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            boolean playlistChanged = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Track status is applied only when the service is playing this playlist;
                    // otherwise a placeholder item stands in for the playing track.
                    boolean usePlayingTrack = activity.playlist.isSameAs(activity.audioService.getPlaylist()); // mine is playing
                    AudioItem playingTrack = (usePlayingTrack ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    final int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && ! isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean itemIsPlaying = item.isSameTrack(playingTrack);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A downloaded entry keeps its flag only when caching is enabled
                                // and its file is still present.
                                if (cacheItem.downloaded && !(cachingEnabled && activity.cachedFileExists(uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    playlistChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued entries are downloaded now if they
                                // are downloadable and not live.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && ! item.source.isLive()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) && (! usePlayingTrack || ! itemIsPlaying)) { // old status left over?
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    playlistChanged = true;
                                }
                            }

                            // The track actually playing gets STREAMING or PLAYING from the
                            // service, or PAUSED when paused.
                            if (usePlayingTrack && itemIsPlaying) {         // is playing this track?
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        playlistChanged = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        playlistChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded flag is checked.
                    final int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && ! isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).downloaded
                                    && !(cachingEnabled && activity.cachedFileExists(uri))) {
                                activity.cacheService.setDownloaded(uri, false);
                                playlistChanged = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(playlistChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // A cancelled task, or one with no changes, leaves the list as it is.
            if (! isCancelled() && result && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
