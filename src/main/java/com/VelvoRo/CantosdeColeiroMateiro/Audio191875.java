/*
 * Runs a playlist screen: it builds or loads a list of audio tracks, shows it in a RecyclerView,
 * and drives playback through a bound AudioService, with caching through AudioCacheService. User
 * actions (buttons, the per-row context menu, the options menu) become intents sent with
 * startService to the audio service. The service reports back through broadcasts that
 * AudioServiceReceiver turns into seek bar, title, play/pause and list updates. Loading, expanding
 * and saving the playlist are handed to Audio191875_PlaylistManager; its broadcasts arrive in
 * PlaylistManagerReceiver, which takes the result from a static holder. Binding and all three
 * receiver registrations happen in onStart and are undone in onStop. Shuffle and repeat modes live
 * in SharedPreferences and are read back each time they are needed.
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
 * Acts as its own click listener and as both PlaylistAdapter callbacks: refreshList passes this
 * three times to the adapter. Row taps therefore arrive in onItemClick and row long-presses in
 * onCreateTrackContextMenu. The chosen context menu entry then comes back through
 * onContextItemSelected.
 */
public class Audio191875 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackSelectListener, PlaylistAdapter.ContextMenuListener {
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Text for the track info dialog. showTrackInfo fills these fields, onPrepareDialog copies
     * them into the views, and onSaveInstanceState stores them so a recreated activity can show
     * the same dialog again.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. The DETAILS menu entry sets it before
     * showDialog(DIALOG_GETTING_TRACK_INFO), and onPrepareDialog reads it to start the lookup. It
     * is cleared on success, failure, cancel and in onDestroy, and is saved as a Parcelable under
     * "GettingTrackInfo".
     */
    AudioItem pendingTrackInfoItem;
    /**
     * True from the moment showTrackInfo posts the dialog until the user presses OK or cancels it.
     * onCreate reads the restored value to choose a zero max age when reloading the playlist.
     */
    boolean showingTrackInfo;
    /**
     * Holds the running info lookup so that cancelling the progress dialog, or onDestroy, can
     * cancel it. It is nulled as soon as a result or failure arrives.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * Root view of the track info dialog. It is inflated in onCreateDialog, filled in
     * onPrepareDialog, and read in onSaveInstanceState for the scroll offset of its ScrollView.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog. It is saved on rotation, restored in onCreate,
     * reapplied through a posted scrollTo in onPrepareDialog, and reset to 0 whenever a fresh
     * result is shown.
     */
    int trackInfoScrollY;
    /**
     * The last live-stream URL whose metadata lookup failed. While a URL equals it,
     * shouldFetchStreamInfo returns false and the dialog opens without stream statistics. It is
     * stored under the key "LastBad7Html" and read back in onCreate.
     */
    volatile String lastBadUrl;

    /**
     * Converts a millisecond position or duration into display text. The seek bar handlers and
     * progressUpdater use it, always in milliseconds, because seekBar max is set from getDuration.
     */
    private static String formatTime(int millisecs){
        return TimeFormatter.format(millisecs);
    }

    private static boolean isFirstRun = true;

    /**
     * Static and shared by every instance; isParentReachable asks it whether the parent screen can
     * be reached.
     */
    private static AndromoActivity.NavigationHelper navigator = new AndromoActivity.NavigationHelper();

    private boolean retainingInstance;
    /**
     * Set when bindService has been called but onServiceConnected has not yet run. It stops
     * onStart and playTrackAt from binding twice, and lets onStop unbind even before the
     * connection completes.
     */
    private boolean serviceBindRequested;

    /**
     * When true, the next refreshList or service connection plays track 0 and then clears the
     * flag. onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps its refresh item. It is true when the playlist comes from an
     * expandable source and is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Records a refresh-animation request made before the menu item existed. onCreateOptionsMenu
     * checks it and starts the animation once refreshMenuItem is available.
     */
    private boolean progressRequested;
    private MenuItem refreshMenuItem;
    /**
     * True when the track resources describe a playlist that the manager must load or expand,
     * rather than one built directly from resource arrays.
     */
    private boolean playlistExpandable;

    /**
     * Last text passed to setTrackTitle. It is saved and restored so the title survives
     * recreation. The Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it with
     * R.string.no_track to decide whether to blank the title.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * -1 means the app label id has not been looked up yet. onCreate fills it in.
     */
    int appLabelId = -1;

    // dialogs
    private static final int DIALOG_TRACK_INFO         = 2;
    /**
     * Ids for the managed dialogs shown with showDialog and built in onCreateDialog and
     * onPrepareDialog.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // context menu groups
    private static final int CONTEXT_MENU_GROUP_SETSOUND        = 1;
    /**
     * Context menu group ids. Each menu entry's item id carries the row position, and its group id
     * selects the action in onContextItemSelected.
     */
    private static final int CONTEXT_MENU_GROUP_SETNOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_SETALARM        = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE           = 4;
    private static final int CONTEXT_MENU_GROUP_DETAILS         = 6;
    private static final int CONTEXT_MENU_GROUP_CACHE           = 11;
    private static final int CONTEXT_MENU_GROUP_RELOAD          = 12;
    private static final int CONTEXT_MENU_GROUP_CACHE_CANCEL    = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY            = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_CACHED     = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE           = 16;
    private static final int CONTEXT_MENU_GROUP_STOP            = 17;
    private static final int CONTEXT_MENU_GROUP_RESET           = 18;
    private static final int CONTEXT_MENU_GROUP_REMOVE_CACHED   = 19;

    // permissions
    private static final int PERMISSION_REQUEST_RINGTONE      = 1;
    /**
     * The three request codes also act as the pending action type. They are passed as the
     * requestCode to requestPermissions and matched again in onRequestPermissionsResult.
     * WRITE_SETTINGS_REQUEST_CODE is the request code for the system write-settings screen.
     */
    private static final int PERMISSION_REQUEST_NOTIFICATIONS = 2;
    private static final int PERMISSION_REQUEST_ALARMS        = 3;
    private static final int WRITE_SETTINGS_REQUEST_CODE      = 50;
    /**
     * Both hold -1 when nothing is pending. They are set before any permission dialog opens and
     * must be reset to -1 on cancel, denial or completion, or a later result could act on a stale
     * row.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    /**
     * Builds the share text for a track: the title, then an optional parenthesised
     * artist/album/year list, then the URI for streams. Example: title "Song", artist "A", no
     * album, year "1999" gives "Song (A, 1999)". With no title, the URI stands alone. With a null
     * item, an empty string is formatted.
     */
    private String describeItem(AudioItem item){
        String description = "";

        if(item != null){
            String title = item.title;
            if(title != null && title.length() > 0){
                description = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parentheses appear only when at least one of artist, album or year is
                // non-empty. The separators are placed so no leading or doubled comma occurs:
                // album "B" alone gives "(B)", album plus year gives "(B, 1999)".
                if(hasArtist || hasAlbum || hasYear) {
                    description += " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasAlbum) {
                        description += album;
                        if(hasYear){
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }
                if(item.isStream()) {
                    if(description.length() > 0){
                        description += " ";
                    }
                    description += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    description = item.uri;
                }
            }
        }
        // Every path ends here, so the text always reaches the caller inside the listening_to
        // format resource.
        return getString(R.string.listening_to, description);
    }

    // ============= permissions handling =============
    private void checkStoragePermissionAndSet(int type, int trackIndex) {
        pendingPermissionRequest = type;
        pendingTrackIndex = trackIndex;
        if(android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which){
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending type, so
                                // onRequestPermissionsResult can tell ringtone, notification and
                                // alarm requests apart.
                                ActivityCompat.requestPermissions(
                                        Audio191875.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            // Cancel, or any button other than OK, drops the pending request
                            // without asking.
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission is already held. The type maps to a RingtoneManager constant: 1 to
            // TYPE_RINGTONE, 2 to TYPE_NOTIFICATION, 3 to TYPE_ALARM. An unknown type does
            // nothing, and the pending state is cleared in every case.
            switch(type){
                case PERMISSION_REQUEST_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATIONS:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARMS:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    // ============= playlist =============
    private Playlist playlist;

    /**
     * Asks the playlist manager service to load "Audio191875_playlist.json" with the given maximum
     * age. The outcome comes back as a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR broadcast to
     * PlaylistManagerReceiver. onCreate passes DateUtils.DAY_IN_MILLIS (86,400,000 ms) or 0.
     */
    private void loadPlaylistFromFile(long maxAgeMillisecs) {
        Intent msgIntent = new Intent("com.VelvoRo.CantosdeColeiroMateiro.Audio191875.PlaylistManager.action.LOAD", null, this, Audio191875_PlaylistManager.class);
        msgIntent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.FILENAME",
                            "Audio191875_playlist.json");
        msgIntent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(msgIntent);
    }
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Hands p to the service while keeping the service's current position when it holds the same
     * list. If the service's list does not match the activity's playlist, there are two cases:
     * when it isSameAs p, the current index is carried over; otherwise the method returns and
     * changes nothing. A service with no playlist simply receives p.
     */
    private void applyPlaylist(Playlist p) {
        if(audioService != null && p != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if(currentPlaylist != null) {
                Playlist.reset();
                if(!currentPlaylist.matches(playlist)){
                    if (currentPlaylist.isSameAs(p)) {
                        int currentIndex = currentPlaylist.getCurrentIndex();
                        // The service's own index is kept only if it still points at the service's
                        // current item. Otherwise the current item is looked up in p, first by
                        // item and then by URI. Example: the service plays item X at index 3 while
                        // its list says index 1, so p.indexOf(X) gives 3.
                        if(currentIndex == -1 || !AudioItem.isSameTrack(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())){
                            currentIndex = -1;
                            AudioItem currentItem = audioService.getCurrentItem();
                            if(currentItem != null){
                                currentIndex = p.indexOf(currentItem);
                                if(currentIndex == -1){
                                    currentIndex = p.indexOf(currentItem.uri);
                                }
                            }
                        }
                        // A failed lookup leaves -1, and p then keeps its own current index.
                        if(p.isValidIndex(currentIndex)){
                            p.setCurrentIndex(currentIndex);
                        }
                    } else {
                        return; // different playlists
                    }
                }
                // p inherits the service's playback state so that rows show the right playing or
                // paused status.
                p.playerState = audioService.getState();
            }
            audioService.setPlaylist(p);
            // Every hand-off to the service in this class resets startIndex to 0 right after
            // setPlaylist.
            audioService.startIndex = 0;
        }
    }

    // ============= bound service =============
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    // ============= cached items =============
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Dropped when the cache service disconnects.
     */
    private AudioCacheStore cacheStore;
    /**
     * Cancelled and dropped in onStop, so a sync never runs past the visible lifetime of the
     * screen.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored, so a tap on a row
     * that is being removed starts nothing.
     */
    @Override
    public final void onItemClick(int position){
        if(position >= 0){
            playTrackAt(position);
        }
    }

    /**
     * Each entry's item id is the row position, which is how onContextItemSelected finds the track
     * again. A null item still gets the menu with a generic header, but without the details entry.
     * The ringtone entry also needs a device with a phone radio.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position){
        if(playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(CONTEXT_MENU_GROUP_DETAILS, position, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (showRingtoneAction && isPhoneCapable()) {
                    menu.add(CONTEXT_MENU_GROUP_SETSOUND, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (showNotificationAction) {
                    menu.add(CONTEXT_MENU_GROUP_SETNOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (showAlarmAction) {
                    menu.add(CONTEXT_MENU_GROUP_SETALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }

                if (showShareAction) {
                    menu.add(CONTEXT_MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Play gives the service this playlist and then starts the playlist's current index (0 without
     * a playlist) with player type 0. Prev and next go to the service only while it plays this
     * playlist. Otherwise they move the local selection and redraw the list. Shuffle toggles
     * between its two modes, and repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The playlist is installed before the play intent so that the service plays
                    // this list, not whatever list it held before.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent msgIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    msgIntent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    msgIntent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.PLAYER_TYPE", 0);
                    startService(msgIntent);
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
                // When another list is playing, the service's prev or next would move in that
                // other list, so only the local selection changes here.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored mode from preferences, not playlist.playlistMode, so
                // it works even before a playlist exists.
                if (loadShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the row position set in onCreateTrackContextMenu and the group picks the
     * action. NO_POSITION and unknown groups go to the superclass. It returns true for every known
     * group, even when the action is skipped because of a null playlist or service.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean res = true;
        int selectedIndex = item.getItemId();
        if(selectedIndex != RecyclerView.NO_POSITION){
            switch(item.getGroupId()) {
                case CONTEXT_MENU_GROUP_SETSOUND:
                    if(showRingtoneAction) {
                        // On API 23 and later, changing system sounds needs the write-settings
                        // grant first. checkWriteSettingsAndSet asks for it, and onActivityResult
                        // then continues into checkStoragePermissionAndSet with the same type and
                        // row.
                        if(canWriteSettings()) {
                            checkStoragePermissionAndSet(PERMISSION_REQUEST_RINGTONE, selectedIndex);
                        } else {
                            checkWriteSettingsAndSet(PERMISSION_REQUEST_RINGTONE, selectedIndex);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_SETNOTIFICATION:
                    if(showNotificationAction) {
                        if(canWriteSettings()) {
                            checkStoragePermissionAndSet(PERMISSION_REQUEST_NOTIFICATIONS, selectedIndex);
                        } else {
                            checkWriteSettingsAndSet(PERMISSION_REQUEST_NOTIFICATIONS, selectedIndex);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_SETALARM:
                    if(showAlarmAction) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(PERMISSION_REQUEST_ALARMS, selectedIndex);
                        } else {
                            checkWriteSettingsAndSet(PERMISSION_REQUEST_ALARMS, selectedIndex);
                        }
                    }
                    break;
                // Only downloadable, non-live items are cached. A bound service is called directly
                // with (uri, false, true); otherwise an intent carrying AUTOPLAY true starts the
                // service. RELOAD below is identical except that the last argument and AUTOPLAY
                // are false.
                case CONTEXT_MENU_GROUP_CACHE:
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedIndex);
                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()){
                            if(cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent msgIntent = new Intent("com.VelvoRo.CantosdeColeiroMateiro.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                msgIntent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.FROM_URI", audioItem.uri);
                                msgIntent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.AUTOPLAY", true);
                                startService(msgIntent);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_RELOAD:
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedIndex);
                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()){
                            if(cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent msgIntent = new Intent("com.VelvoRo.CantosdeColeiroMateiro.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                msgIntent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.FROM_URI", audioItem.uri);
                                msgIntent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.AUTOPLAY", false);
                                startService(msgIntent);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_CACHE_CANCEL:
                    // Cancelling needs the bound service, because there is no intent fallback for
                    // it.
                    if(playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(selectedIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_PLAY:
                    playTrackAt(selectedIndex);
                    break;
                case CONTEXT_MENU_GROUP_PLAY_CACHED:
                    playTrackAt(selectedIndex);
                    break;
                // Pause and stop act only when the row is the current track of the playlist that
                // the service holds. Auto-play is switched off first, and then the action intent
                // is sent.
                case CONTEXT_MENU_GROUP_PAUSE:
                    if(audioService != null) {
                        if(playlist != null) {
                            // check playlist are equal and track is available
                            if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(selectedIndex)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_STOP:
                    if(audioService != null) {
                        if(playlist != null) {
                            // check playlist are equal and track is available
                            if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(selectedIndex)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            }
                        }
                    }
                    break;
                // Reset rewinds only the current track of the service's playlist, seeking to 0. In
                // both branches the stored progress for that URI is set to 0 through the cache
                // service when it is bound. The list is redrawn only if one of these happened;
                // with no cache service and a non-current row, nothing changes.
                case CONTEXT_MENU_GROUP_RESET:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean validSelection = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(selectedIndex);
                            boolean changed = false;
                            if (validSelection) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if(cacheService != null) {
                                    cacheService.setProgress(playlist.getTrackUri(selectedIndex), 0);
                                }
                                changed = true;
                            } else {
                                if(cacheService != null) {
                                    cacheService.setProgress(playlist.getTrackUri(selectedIndex), 0);
                                    changed = true;
                                }
                            }
                            if(changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_REMOVE_CACHED:
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedIndex);
                        if (audioItem != null) {
                            if(cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent msgIntent = new Intent("com.VelvoRo.CantosdeColeiroMateiro.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                msgIntent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.FROM_URI", audioItem.uri);
                                startService(msgIntent);
                            }
                        }
                    }
                    break;
                // Stores the item and opens the progress dialog. The actual lookup starts in
                // onPrepareDialog for DIALOG_GETTING_TRACK_INFO.
                case CONTEXT_MENU_GROUP_DETAILS:
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedIndex);
                        if (audioItem != null){
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Shares plain text through ACTION_SEND. When describeItem gives an empty text,
                // the app label is used instead, formatted through listening_to. A missing item or
                // playlist shows a toast, and no share intent is started.
                case CONTEXT_MENU_GROUP_SHARE:
                    if(showShareAction) {
                        Intent share = null;
                        if(playlist != null) {
                            AudioItem audioItem = playlist.getItem(selectedIndex);
                            if (audioItem != null) {
                                String description = describeItem(audioItem);
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                                }
                                share = new Intent(android.content.Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(android.content.Intent.EXTRA_TEXT, description);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    break;
                default:
                    res = super.onContextItemSelected(item);
                    break;
            }
        } else {
            res = super.onContextItemSelected(item);
        }

        return res;
    }

    /**
     * May be called from a loader callback, so the shared loader state is cleared at once. All
     * dialog work is posted to the main-thread handler. The progress dialog is removed before the
     * info dialog is shown, so the two never stack.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult trackInfo) {
        trackInfoLoader = null;
        pendingTrackInfoItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // DownloadResult.empty() is a sentinel compared by identity. With it, or with
                    // null, only the title and description are shown.
                    if(trackInfo != null && trackInfo != DownloadResult.empty()){
                        // The stream title is appended after a blank line. Example with a "\n"
                        // separator: title "Radio" and stream title "Song X" give "Radio\n\nSong
                        // X".
                        final String lineSeparator = System.getProperty("line.separator");
                        final String description = trackInfo.getStreamTitle();
                        if(description.length() > 0){
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + description;
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 counts as offline and any other value as online. Four more
                        // lines follow: current and unique listeners, peak, maximum and bitrate,
                        // each from its own format resource.
                        trackInfoShoutcast = (trackInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                + lineSeparator + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
                                + lineSeparator + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                                + lineSeparator + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                                + lineSeparator + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blank on this path, so onPrepareDialog
                    // hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A newly fetched result always opens scrolled to the top; only a restored
                    // dialog keeps a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    // ============= player buttons =============
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * Set from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private boolean serviceBound = false;

    /**
     * These flags gate the ringtone, notification, alarm and share context menu entries and the
     * share menu item. They start true and are not reassigned in this class.
     */
    private boolean showRingtoneAction = true;
    private boolean showNotificationAction = true;
    private boolean showAlarmAction = true;
    private boolean showShareAction = true;
    private boolean showShareMenuItem = true;

    /**
     * True when the URL is non-null and differs from the last value stored in lastBadUrl.
     */
    private boolean shouldFetchStreamInfo(String url){
        return (url != null && !url.equals(lastBadUrl));
    }

    /**
     * The index is an adapter position. The playlist's current index is set first, and the item is
     * then read through the adapter, so an index the adapter cannot resolve does nothing further.
     * The play intent carries the index. If the service is not bound yet, the same intent is used
     * for bindService, and onServiceConnected refreshes the controls.
     */
    private void playTrackAt(int index){
        if(playlist != null){
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if(adapter != null){
            item = adapter.getItem(index);
        }
        if(item != null) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent msgIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                msgIntent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.TRACK_INDEX", index);
                startService(msgIntent);

                // Nulling titleView makes refreshPlaybackControls fetch the now-playing title
                // again instead of keeping stale text.
                titleView = null;
                if(!serviceBound) {
                    serviceBindRequested = true;
                    bindService(msgIntent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackControls();
                }
            }
        }
    }

    /**
     * Rebinds the control bar to the service's state, but only while the service plays this
     * playlist; otherwise the seek bar is disabled. When the player is prepared, the bar's maximum
     * is the duration and a position or duration of -1 shows "0:00". While playing,
     * progressUpdater is scheduled one second ahead. A new seek listener replaces the previous one
     * on every call.
     */
    private void refreshPlaybackControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if(audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if(titleView == null){
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(formatTime(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A user drag seeks the service only while it still plays this playlist. The time
                // label follows the thumb either way. Programmatic setProgress calls arrive with
                // fromUser false and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(formatTime(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Moves the seek bar to the service position once per second and reschedules itself only while
     * the service reports playing. Pausing, stopping, or onStop nulling seekBar ends the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private ServiceConnection playerConnection = new ServiceConnection() {
        // The binder is a ServiceBinder that carries a reference to the service, so the service is
        // called directly in this process.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService)((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Refreshes the controls first, so the seek bar and title reflect what the service is
            // doing before the playlist check below.
            refreshPlaybackControls();
            // A paused service stops the blinking of the current-time text.
            if(audioService.getState() == AudioService.PlaybackState.Paused){
                if(blinker != null){
                    blinker.stop();
                }
            }
            // just bound so if there is a different playlist loaded in service should update
            if(playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // An empty service receives this playlist. When the service already holds the same
                // list, the activity adopts the service's instance, so the current index and state
                // come from the service, and the adapter is pointed at it.
                if(serviceList == null || serviceList.size() == 0){
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // there is a playlist loaded in service, check if is same
                    if(playlist.isSameAs(serviceList)){
                        // keep service's updated one
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            ((PlaylistAdapter) adapter).setPlaylist(serviceList);
                        }
                    }
                }
                // A refresh requested before the service was bound is carried out here, starting
                // track 0.
                if(refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // The indicators are redrawn from preferences once the service is known.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connection, the cache service is switched to this screen's own cache file,
     * "Audio191875_cache.dat".
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.switchCache("Audio191875_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheStore = null;
        }
    };

    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean isToolbarEnabled(){
        return true;
    }

    /**
     * Asks the shared navigator whether the parent screen can be reached, using the key
     * "material".
     */
    @Override
    protected boolean isParentReachable(){
        return navigator.isReachable(this, "material");
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics(){
        return "Audio";
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    /**
     * Overridden with an empty body and no call to super, so the user-leave hint does nothing in
     * this screen.
     */
    @Override
    protected void onUserLeaveHint(){
    }

    /**
     * Created while the activity is being constructed on the main thread, so it posts to the main
     * looper. Loader callbacks use it to reach the dialog methods.
     */
    private final Handler handler = new Handler();

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.VelvoRo.CantosdeColeiroMateiro.SetRingtoneService.RINGTONE_SET".equals(action)){
            } else if("com.VelvoRo.CantosdeColeiroMateiro.SetRingtoneService.ERROR".equals(action)){
            }
        }
    }

    // ============= blinker =============
    private boolean blinkVisible = false;

    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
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

    /**
     * Consumes the playlist manager's broadcasts. LOADED and EXPANDED install the playlist from
     * the manager's static holder, with the stored repeat and shuffle modes. NOT_LOADED falls back
     * to expanding from resources. ERROR stops the refresh animation only for ERROR_EXPANDING.
     * SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean applyToService = false;

            // applyToService is decided against the old playlist field, before it is replaced
            // below. Swapping the order would compare the service's list with the newly loaded
            // one.
            if("com.VelvoRo.CantosdeColeiroMateiro.Audio191875.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if(audioService != null){
                    final Playlist currentPlaylist = audioService.getPlaylist();
                    if(currentPlaylist == null){
                        applyToService = true;
                    } else if(currentPlaylist.isSameAs(playlist)){
                        applyToService = true;
                    }
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.PlaylistMode shuffleMode = loadShuffleMode();

                // The loaded playlist is passed through a static holder on the manager, not inside
                // the intent.
                Playlist loadedPlaylist = Audio191875_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;

                    applyPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // A loaded playlist is written back through the manager, which later answers
                    // with PLAYLIST_SAVED.
                    savePlaylist();

                    if(applyToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackControls();

                    if(audioService != null && isPlayingThisPlaylist()){
                        if(audioService.getState() == AudioService.PlaybackState.Paused){
                            if(blinker != null){
                                blinker.stop();
                            }
                        }
                    }
                }
            } else if("com.VelvoRo.CantosdeColeiroMateiro.Audio191875.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)){
                // No usable saved file exists, so the playlist is built from the resource arrays.
                // The EXPANDED broadcast follows later.
                expandPlaylist();
            } else if("com.VelvoRo.CantosdeColeiroMateiro.Audio191875.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)){
                if(audioService != null){
                    final Playlist currentPlaylist = audioService.getPlaylist();
                    if(currentPlaylist == null){
                        applyToService = true;
                    } else if(currentPlaylist.isSameAs(playlist)){
                        applyToService = true;
                    }
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.PlaylistMode shuffleMode = loadShuffleMode();

                Playlist expandedPlaylist = Audio191875_PlaylistManager.getCurrentPlaylist();
                if(expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;

                    // Unlike the LOADED branch, this branch does not call savePlaylist, because
                    // expandPlaylist already asked the manager to save after expanding.
                    applyPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if(applyToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The animation stops even when the holder is empty, so the spinner cannot stay
                // on.
                stopRefreshAnimation();
            } else if ("com.VelvoRo.CantosdeColeiroMateiro.Audio191875.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.VelvoRo.CantosdeColeiroMateiro.Audio191875.PlaylistManager.broadcast.ERROR".equals(action)){
                String status = intent.getStringExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.STATUS");
                if(status != null){
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);
                    switch(errorStatus){
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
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
     * Every broadcast is ignored unless the service holds this playlist, so another list's
     * playback cannot change these controls. STATE_CHANGED updates buttons, blinker, seek bar and
     * title per state and then redraws the list rows. POSITION_CHANGED moves the seek bar,
     * NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows the message in place of the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(isPlayingThisPlaylist()) {
                if ("com.VelvoRo.CantosdeColeiroMateiro.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.STATE");
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        // Preparing shows the pause button and restarts the time display at "0:00"
                        // while the track loads.
                        case Preparing:
                            if(audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if(blinker != null){
                                if(currentTimeView != null){
                                    blinker.start();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if(seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Stopped can arrive after onStop has nulled seekBar, so the view is
                        // looked up again before it is reset.
                        case Stopped:
                            if(seekBar == null){
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);
                            if(blinker != null){
                                if(currentTimeView != null){
                                    blinker.start();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            // After a stop, the title is blanked unless it already shows the
                            // no-track text.
                            if(statusText != null){
                                if(!statusText.equals(getString(R.string.no_track))){
                                    setTrackTitle("");
                                }
                            }
                            break;
                        case Playing:
                            refreshPlaybackControls();
                            updatePlayPauseButtons(true);
                            if(blinker != null){
                                if(currentTimeView != null){
                                    blinker.start();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if(blinker != null){
                                blinker.stop();
                            }
                            break;
                        default:
                            break;
                    }
                    // Row status depends on the playback state, so every state change redraws the
                    // whole list.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.VelvoRo.CantosdeColeiroMateiro.broadcast.POSITION_CHANGED".equals(action)) {
                    if(seekBar != null) {
                        int position = intent.getIntExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    }
                } else if ("com.VelvoRo.CantosdeColeiroMateiro.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String trackTitle = intent.getStringExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.NOW_PLAYING_TEXT");
                    // An empty title becomes the no-track text. A real title is suppressed to ""
                    // while the service is stopped and the screen does not already show no-track.
                    if(trackTitle == null || trackTitle.length() == 0){
                        trackTitle = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null) {
                                    if (!statusText.equals(getString(R.string.no_track))) {
                                        trackTitle = "";
                                    }
                                }
                            }
                        }
                    }
                    setTrackTitle(trackTitle);
                } else if ("com.VelvoRo.CantosdeColeiroMateiro.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.VelvoRo.CantosdeColeiroMateiro.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.ERROR_MESSAGE");
                    if(error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    // ============= cache sync =============
    final class CacheSyncTask extends AsyncTask{
        Audio191875 activity;

        @Override
        protected void onPostExecute(Object result){
            Boolean changed = (Boolean)result;
            // Nothing is redrawn after cancellation, or when the list view is gone.
            if (!isCancelled() && changed && activity.recyclerView != null){
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null){
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean refresh = false;

            if(activity.playlist != null && activity.cacheService != null) {
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if(activity.audioService != null) {
                    boolean equal = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in for its
                    // current item, so no row here is treated as the service's current track.
                    AudioItem current = equal ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    // The loop checks isCancelled on every step, so cancel(true) from onStop ends
                    // a long pass early.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean same = item.isSameTrack(current);

                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                boolean ok = cacheItem.downloaded;
                                // check marked as downloaded still exists in cache
                                if (ok) {
                                    // A "downloaded" mark only stays if caching is enabled,
                                    // the URL is non-empty, and the file exists at the cache path.
                                    // With CacheSettings.isCachingEnabled() false, every item
                                    // marked downloaded is unmarked on each pass.
                                    ok = cachingEnabled && activity.cacheService != null && url != null && url.length() > 0;
                                    if (ok) {
                                        String path = activity.cacheService.getPath(url);
                                        File file = new File(path);
                                        ok = file.exists();
                                    }
                                    if (!ok) {
                                        activity.cacheService.setDownloaded(url, false);
                                        refresh = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, QUEUED entries start downloading if
                                // downloadable and not live. Otherwise, PLAYING or STREAMING
                                // entries that are not the service's current track of this list
                                // are reset to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else {
                                    if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        if (!equal || !same) {
                                            activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                            refresh = true;
                                        }
                                    }
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the live service state. This sets refresh on every pass while that
                            // track is playing or paused.
                            if (equal && same) {
                                // update cache state from audio service
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        refresh = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        refresh = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the check that downloaded files still
                    // exist runs.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                boolean ok = cacheItem.downloaded;
                                // check marked as downloaded still exists in cache
                                if (ok) {
                                    ok = cachingEnabled && activity.cacheService != null && url != null && url.length() > 0;
                                    if (ok) {
                                        String path = activity.cacheService.getPath(url);
                                        File file = new File(path);
                                        ok = file.exists();
                                    }
                                    if (!ok) {
                                        activity.cacheService.setDownloaded(url, false);
                                        refresh = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Boxed explicitly because the raw AsyncTask returns Object, and onPostExecute casts
            // it back to Boolean.
            return new Boolean(refresh);
        }
    }

    /**
     * Builds the control bar and list and restores saved state. It then starts the playlist:
     * expandable sources are requested from the manager asynchronously, and others are built at
     * once from resource arrays. If the manager is already loading or expanding, nothing new is
     * started; the flags are recomputed and the spinner resumes. Either way, the result arrives in
     * PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initialize UI
        setToolbarTitle(R.string.Audio191875_activity_title);

        // inflate player controls and finding them
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if(controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id given in its own layout rather than
            // taking a new one from the stub.
            controlsStub.setInflatedId(View.NO_ID);
            if (null == controlsStub.inflate()){
                controlsStub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up only if not already cached. updatePlayPauseButtons uses the
        // same lazy lookup, so either may run first.
        if(playButton == null){
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null){
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null){
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null){
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // finding track list and setting adapter
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The list's size does not depend on its adapter contents, so the RecyclerView can skip
        // some layout passes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(appLabelId == -1) {
            appLabelId = AppLabels.getDefaultColor(this);
        }

        // A restored info dialog, or a pending lookup, makes the playlist reload below use a max
        // age of 0 instead of one day.
        boolean trackInfoPending = false;
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = (pendingTrackInfoItem != null || showingTrackInfo);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is restored before playback is known. The service later overwrites
            // it through broadcasts.
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null){
                setTrackTitle(statusText);
            }

            progressRequested = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;

        if(!Audio191875_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio191875_track_types, R.array.Audio191875_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                // DAY_IN_MILLIS is 86,400,000 ms, so a saved playlist up to a day old is accepted
                // in the normal case.
                long maxAgeMillisecs = (!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L); // one day or now
                loadPlaylistFromFile(maxAgeMillisecs);
            } else {
                // A non-expandable playlist is built synchronously here with the stored shuffle
                // and repeat modes, so refreshList can show it immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistKey = "Audio191875/playlist_665620_495624_191875";
                Playlist.PlaylistExpander tracksExpander = expander.withTracks(this,
                        R.array.Audio191875_track_files,
                        R.array.Audio191875_track_titles,
                        R.array.Audio191875_track_descriptions,
                        R.array.Audio191875_track_types);
                tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksExpander.playlistMode = loadShuffleMode();
                tracksExpander.repeatMode = loadRepeatMode();
                tracksExpander.className = getClass().getName();

                playlist = tracksExpander.build();
                refreshList();
            }
        } else {
            // A manager that is already busy will broadcast its result later. Only a fresh start
            // recomputes the flags; a recreated activity keeps its saved ones.
            if(savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio191875_track_types, R.array.Audio191875_track_files);
            }
            if(Audio191875_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the text colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    private int displayRotation = -1;

    @Override
    protected void onToolbarSwatchReady(int vibrant, int textColor) {
        // A vibrant value of -1 means no swatch colour, and the controls keep their background.
        // The textColor value is passed on as the text and icon colour.
        if(vibrant != -1) {
            toolbarColor = vibrant;
            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if(linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    /**
     * Tints for the controls. applyToolbarColors overwrites both before the first indicator
     * update.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Chooses the active colour from textColor, or from the toolbar theme when textColor is -1.
     * The inactive colour is derived from the active one through ThemeUtils when the toolbar theme
     * resolves; otherwise it equals the active colour. Shuffle and repeat start with the inactive
     * tint, and their update methods later switch the enabled one to active.
     */
    private void applyToolbarColors(int textColor) {
        if(textColor == -1){
            int resId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if(resId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeContext(this, resId));
            }
        } else {
            activeColor = textColor;
        }
        // Without a resolvable toolbar theme, both colours stay the same, and the indicators look
        // alike whether on or off.
        inactiveColor = activeColor;
        int resId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if(resId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeContext(this, resId), activeColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if(imageView != null){
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if(imageView != null){
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if(textView != null){
            textView.setTextColor(activeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if(textView != null){
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if(imageView != null){
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if(imageView != null){
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if(imageView != null){
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageView != null){
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if(textView != null){
            textView.setTextColor(activeColor);
        }
    }

    /**
     * SHUFFLE tints the icon with the active colour. SEQUENTIAL and any other mode reset the
     * drawable and tint it inactive.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode shuffleMode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(imageButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist (reshuffling it for SHUFFLE) and to the service's
     * playlist. The service's list is reshuffled only when it does not share tracks with the local
     * one. The mode is then shown and persisted. Menu callers pass a null message, so no toast
     * appears for them.
     */
    private void setShuffleMode(Playlist.PlaylistMode shuffleMode, String msg) {
        if(playlist != null){
            playlist.playlistMode = shuffleMode;
            if(shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if(audioService != null){
            Playlist p = audioService.getPlaylist();
            if(p != null){
                p.playlistMode = shuffleMode;
                if(shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
                    boolean same = false;
                    if(playlist == null) {
                        same = false;
                    } else {
                        same = p.sharesTracksWith(playlist);
                    }
                    if(!same) {
                        p.shuffle();
                    }
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getSharedPreferences("com.VelvoRo.CantosdeColeiroMateiro.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so the next loadShuffleMode already sees the new
                // value.
                editor.commit();
            }
        }
        if(msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * If the menu does not exist yet, the request is remembered in progressRequested and replayed
     * by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressRequested = false;
        } else {
            progressRequested = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressRequested = false;
    }

    /**
     * The playlist is published in the manager's static holder before the service starts, because
     * the manager reads it from there.
     */
    private void savePlaylist(){
        Intent msgIntent = new Intent("com.VelvoRo.CantosdeColeiroMateiro.Audio191875.PlaylistManager.action.SAVE", null, this, Audio191875_PlaylistManager.class);
        msgIntent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.FILENAME", "Audio191875_playlist.json");
        Audio191875_PlaylistManager.setCurrentPlaylist(playlist);
        startService(msgIntent);
    }

    /**
     * Puts an expander-built playlist with this screen's key and modes in the holder, then asks
     * the manager to expand it from the resource arrays. SAVE_AFTER_EXPANDING is true. The result
     * is a PLAYLIST_EXPANDED or ERROR broadcast, and the spinner runs until one of them stops it.
     */
    private void expandPlaylist(){
        Intent msgIntent = new Intent("com.VelvoRo.CantosdeColeiroMateiro.Audio191875.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio191875_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistKey = "Audio191875/playlist_665620_495624_191875";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playlistMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();
        Audio191875_PlaylistManager.setCurrentPlaylist(expander.build());
        msgIntent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.FILES_RES_ID", R.array.Audio191875_track_files);
        msgIntent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio191875_track_titles);
        msgIntent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio191875_track_descriptions);
        msgIntent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio191875_track_types);
        msgIntent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.FILENAME", "Audio191875_playlist.json");
        msgIntent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(msgIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist. It then scrolls
     * to the first visible row saved by savePlaybackState, starting at 0 if none was saved. A
     * pending refresh starts track 0 when the service is stopped, or paused on a different list.
     */
    private void refreshList() {
        if(recyclerView != null) {
            if(recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                    new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio191875));
            } else {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    ((PlaylistAdapter) adapter).setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Example: the service is paused on another playlist, so serviceListChanged is true
            // and track 0 starts; paused on this list, nothing starts. A stopped service always
            // starts track 0.
            if(refreshPending && playlist != null && audioService != null) {
                boolean serviceListChanged = !playlist.isSameAs(audioService.getPlaylist());
                // Operator precedence reads this as isStopped() || (isPaused() &&
                // serviceListChanged).
                if(audioService.isStopped() || audioService.isPaused() && serviceListChanged) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * The pause button shows only while playing this playlist, and the play button shows
     * otherwise. Example: another list is playing and isPlaying is true, yet play stays visible
     * because isPlayingThisPlaylist is false.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean activePlay = false;
        if(isPlaying) {
            if(isPlayingThisPlaylist()){
                activePlay = true;
            }
        }
        if(playButton == null){
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null){
            playButton.setVisibility(activePlay ? View.GONE : View.VISIBLE);
        }
        if(pauseButton == null){
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null){
            pauseButton.setVisibility(activePlay ? View.VISIBLE : View.GONE);
        }
    }

    private void setCurrentTimeText(String timeText){
        if(currentTimeView == null){
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null){
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText){
        if(totalTimeView == null){
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null){
            totalTimeView.setText(timeText);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text can still be saved and
     * restored.
     */
    private void setTrackTitle(String title){
        statusText = title;
        if(titleView == null){
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if(titleView != null){
            titleView.setText(title);
        }
    }

    /**
     * Compares playlists only. It is true while the service holds this list even if it is paused
     * or stopped.
     */
    private boolean isPlayingThisPlaylist(){
        boolean equal = false;
        if(audioService == null || playlist == null) {
            equal = false;
        } else {
            equal = playlist.isSameAs(audioService.getPlaylist());
        }
        return equal;
    }

    /**
     * Gives the display name used in toast messages. Any type other than the three RingtoneManager
     * constants throws IllegalArgumentException.
     */
    private String soundTypeName(int type){
        String typeName = null;
        switch(type){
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

    // ============= permissions handling (connecting dialogs with actions) =============
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT >= 23){
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as phone-capable. Only PHONE_TYPE_NONE marks a device
     * without a phone radio.
     */
    private boolean isPhoneCapable(){
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Stores the pending request, then asks the user to open the system write-settings screen for
     * this package. The answer returns through onActivityResult with WRITE_SETTINGS_REQUEST_CODE.
     */
    private void checkWriteSettingsAndSet(int settingPermissionRequest, int selectedIndex) {
        pendingPermissionRequest = settingPermissionRequest;
        pendingTrackIndex = selectedIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which){
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.VelvoRo.CantosdeColeiroMateiro"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * One listener serves OK and Cancel, told apart by the which argument. Back or an outside tap
     * goes to cancelListener, so every way out clears or continues the pending request.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Request codes 1 to 3 run setAsSound with the stored row when the first permission was
     * granted. Other codes go to the superclass. The pending state is cleared afterwards in every
     * case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_NOTIFICATIONS:{
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_ALARMS:{
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * resultCode is not consulted; canWriteSettings is checked again. If the grant is now held and
     * a request is pending, the flow continues to the storage permission step. Otherwise the
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode){
            case WRITE_SETTINGS_REQUEST_CODE:
                if(canWriteSettings()){
                    if(pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                        checkStoragePermissionAndSet(pendingPermissionRequest, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Needs mounted external storage, a valid row, and an item that is not live. Ringtones also
     * need a phone-capable device. When these hold, SetRingtoneService receives the item, the
     * playlist folder and the RingtoneManager type. Each refusal shows its own toast naming the
     * sound type.
     */
    private void setAsSound(int selectedIndex, int type){
        boolean mediaMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if(!mediaMounted){
            String typeName = soundTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        } else {
            if(playlist != null){
                AudioItem item = null;
                if(playlist.isValidIndex(selectedIndex)) {
                    item = playlist.getItem(selectedIndex);
                }
                if(item != null) {
                    if (item.source.isLive()) {
                        String typeName = soundTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent msgIntent = new Intent(this, SetRingtoneService.class);
                        msgIntent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.SetRingtoneService.AUDIO_ITEM", item);
                        msgIntent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        msgIntent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(msgIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    // ============= activity =============
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Only for expandable playlists: the manager's stored status decides whether to expand again
     * (EXPANDED) or reload the saved file with a one-day maximum age (SAVED).
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio191875_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(DateUtils.DAY_IN_MILLIS); // one day
            }
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    /**
     * Keys match those read in onCreate. While the info dialog is open, the scroll offset is read
     * live from its ScrollView before saving.
     */
    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        if(pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressRequested);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * The share item always shows as an action when enabled. The refresh item is kept only for
     * expandable playlists, and a spinner requested earlier is started as soon as the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Inflate your menu.
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(showShareMenuItem) {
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
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRequested) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // Handle selection of an option
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String description = "";
                if(audioService != null && audioService.isPrepared()){
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream()) {
                        if(description.length() > 0){
                            description += " ";
                        }
                        description += currentItem.uri;
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1){
                    description = describeItem(playlist.getCurrentItem());
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                }
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(android.content.Intent.EXTRA_TEXT, description);
                startActivity(share);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if(playlist != null){
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if(playlist != null){
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if(playlist != null){
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            // Shows a toast only; it does not scroll the list.
            case R.id.goto_current_track:{
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            default: {
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if(item != null){
            SubMenu sub = item.getSubMenu();
            if(sub != null){
                MenuItem subItem = sub.findItem(loadShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if(item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeat = loadRepeatMode();
                switch (repeat) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subItem = sub.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Keys in the named preferences file. That file is separate from getPreferences, which holds
     * the list position.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Reads the stored repeat mode, defaulting to OFF. Only when preferences are unavailable does
     * it fall back to the playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.VelvoRo.CantosdeColeiroMateiro.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null) {
            String defaultValue = Playlist.RepeatMode.OFF.name();
            String repeatModeName = prefs.getString(REPEAT_MODE, defaultValue);
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if(repeatMode == null) {
            if(playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if(audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * ONE_TRACK has its own icon. ALL_TRACKS and OFF share the repeat icon and differ only in
     * tint: active versus inactive.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                /* fall through */
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the indicator, persists the
     * value and shows the optional message. Any of the first two may be null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message){
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.VelvoRo.CantosdeColeiroMateiro.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same lookup as loadRepeatMode, defaulting to SEQUENTIAL.
     */
    private Playlist.PlaylistMode loadShuffleMode() {
        Playlist.PlaylistMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.VelvoRo.CantosdeColeiroMateiro.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null) {
            String defaultValue = Playlist.PlaylistMode.SEQUENTIAL.name();
            String shuffleModeName = prefs.getString(PLAYLIST_MODE, defaultValue);
            shuffleMode = Playlist.PlaylistMode.valueOf(shuffleModeName);
        }
        if(shuffleMode == null) {
            if(playlist != null) {
                shuffleMode = playlist.playlistMode;
            } else if(audioService != null) {
                shuffleMode = audioService.getPlaylistMode();
            } else {
                shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row for refreshList to scroll back to. NO_POSITION (-1), for
     * example with an empty list, is stored as 0. The playlist's state and current index go into
     * the same preferences file.
     */
    private void savePlaybackState(){
        // save current list position and track
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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

    private Toast toast = null;

    /**
     * One Toast is reused, so quick repeated taps replace the text instead of queueing several
     * toasts.
     */
    private void showToast(String msg) {
        if(msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Saving here keeps the list position even if the process is killed after leaving the screen.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // save current list position and track
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds to the audio service once, guarded by both flags, and registers the three receivers
     * only if they are not already registered. This controls call may find no service yet;
     * onServiceConnected refreshes again once bound.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if(!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.VelvoRo.CantosdeColeiroMateiro.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        if(audioReceiver == null){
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

        if(ringtoneReceiver == null){
            IntentFilter intentFilter = new IntentFilter("com.VelvoRo.CantosdeColeiroMateiro.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.VelvoRo.CantosdeColeiroMateiro.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if(playlistReceiver == null){
            IntentFilter intentFilter = new IntentFilter("com.VelvoRo.CantosdeColeiroMateiro.Audio191875.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.VelvoRo.CantosdeColeiroMateiro.Audio191875.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.VelvoRo.CantosdeColeiroMateiro.Audio191875.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.VelvoRo.CantosdeColeiroMateiro.Audio191875.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.VelvoRo.CantosdeColeiroMateiro.Audio191875.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        refreshPlaybackControls();
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is busy, the cache sync
     * is cancelled, the service is unbound, and the receivers are unregistered. Dropping titleView
     * and seekBar forces fresh lookups, which also ends the progressUpdater chain.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if(playlistExpandable) {
            if(!Audio191875_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if(cacheSyncTask != null){
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceBindRequested covers a bind that has not connected yet, which still needs
        // unbindService.
        if(serviceBound || serviceBindRequested){
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // unregister the receivers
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

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels any running info lookup and stops the blinker so no callback touches this activity
     * after it is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(trackInfoLoader != null){
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        if(blinker != null){
            blinker.stop();
        }
    }

    /**
     * The info dialog is created once and refilled by onPrepareDialog on each show. The progress
     * dialog's cancel stops the running lookup and removes the dialog, so the next request builds
     * a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id){
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).
                    inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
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
                break;
            case DIALOG_GETTING_TRACK_INFO:
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if(trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * For the info dialog, each section is shown only when its text is non-empty; an empty title
     * shows R.string.track_has_no_title. For the progress dialog, the lookup starts here:
     * MetadataTask for live streams, AssetInfoTask for assets, RemoteInfoTask otherwise. Without a
     * pending item, for example after recreation, the dialog is simply removed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog){
        super.onPrepareDialog(id, dialog);
        if(id == DIALOG_TRACK_INFO) {
            if(showingTrackInfo && trackInfoView != null){
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = (View) trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = (View) trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0){
                    if(artistHeading != null){
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if(artistLine != null){
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if(artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null){
                        artistHeading.setVisibility(View.GONE);
                    }
                    if(artistLine != null){
                        artistLine.setVisibility(View.GONE);
                    }
                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = (View) trackInfoView.findViewById(R.id.album_heading);
                View albumLine = (View) trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0){
                    if(albumHeading != null){
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if(albumLine != null){
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if(albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeading != null){
                        albumHeading.setVisibility(View.GONE);
                    }
                    if(albumLine != null){
                        albumLine.setVisibility(View.GONE);
                    }
                    if(albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = (View) trackInfoView.findViewById(R.id.year_heading);
                View yearLine = (View) trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0){
                    if(yearHeading != null){
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if(yearLine != null){
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if(yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeading != null){
                        yearHeading.setVisibility(View.GONE);
                    }
                    if(yearLine != null){
                        yearLine.setVisibility(View.GONE);
                    }
                    if(yearText != null){
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = (View) trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0){
                    if(shoutcastHeading != null){
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastLine != null){
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null){
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if(shoutcastLine != null){
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if(shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = (View) trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = (View) trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0){
                    if(descriptionHeading != null){
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if(descriptionLine != null){
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if(descriptionText != null){
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null){
                            // Posting defers scrollTo until the view has been laid out, so the
                            // saved offset can take effect.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(descriptionHeading != null){
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if(descriptionLine != null){
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if(descriptionText != null){
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingTrackInfoItem;
            if(item != null) {
                if(item.source.isLive()){
                    // The live-stream lookup is skipped when the URL equals lastBadUrl. In that
                    // case the dialog opens with no stream statistics.
                    if(shouldFetchStreamInfo(item.uri)) {
                        pendingTrackInfoItem = item;
                        final MetadataTask.ContentReceiver listener = new MetadataTask.ContentReceiver() {
                            @Override
                            public void failure(String url) {
                                // Recording the URL makes later info requests for it skip the
                                // network and open with the title and description only.
                                lastBadUrl = url;
                                pendingTrackInfoItem = null;
                                trackInfoLoader = null;
                                if(handler != null){
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Audio191875.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                            @Override
                            public void onReceiveContent(final DownloadResult trackInfo) {
                                Audio191875.this.showTrackInfo(item, trackInfo);
                            }
                        };
                        // load results from server
                        MetadataTask shoutcastLoader = new MetadataTask(listener);
                        trackInfoLoader = shoutcastLoader;
                        shoutcastLoader.execute(item.uri);
                    } else {
                        showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    final DownloadReceiver listener = new DownloadReceiver() {
                        @Override
                        public void failure(String url) {
                            pendingTrackInfoItem = null;
                            trackInfoLoader = null;
                            if(handler != null){
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Audio191875.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                        @Override
                        public void onReceiveDownload(final DownloadResult trackInfo) {
                            Audio191875.this.showTrackInfo(item, trackInfo);
                        }
                    };
                    if(item.isAsset()){
                        // load results from asset folder
                        AssetInfoTask assetLoader = new AssetInfoTask(listener);
                        trackInfoLoader = assetLoader;
                        try {
                            String file = item.uri;
                            // Asset paths are relative to the playlist folder. Example: folder
                            // "sounds" and URI "a.mp3" open "sounds/a.mp3". With no playlist,
                            // Playlist.ASSET_FOLDER is used.
                            String folder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
                            if(folder != null && !"".equals(folder)){
                                file = folder + "/" + file;
                            }
                            // AssetManager.openFd throws IOException for a missing asset and also
                            // for one stored compressed; both cases land in the catch below.
                            assetLoader.execute(getAssets().openFd(file));
                        } catch (IOException e) {
                            // A missing or unreadable asset still opens the info dialog, built
                            // from the item's own title and description with
                            // DownloadResult.empty().
                            e.printStackTrace();
                            trackInfoLoader = null;
                            pendingTrackInfoItem = null;
                            if(handler != null){
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Audio191875.this.showTrackInfo(item, DownloadResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // load results from server
                        RemoteInfoTask networkLoader = new RemoteInfoTask(listener);
                        trackInfoLoader = networkLoader;
                        networkLoader.execute(item.uri);
                    }
                }
            } else {
                if(handler != null){
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Audio191875.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Delegates only; this activity reads its own saved keys in onCreate.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

}
