/*
 * Drives one MediaPlayer through a small state machine (Stopped, Preparing, Playing, Paused) for
 * the tracks of the current Playlist. Commands arrive as start intents and are routed in
 * onStartCommand to play, pause, stop and track moves, while bound clients reach the getters and
 * setPlaylist through the binder. Every state change is mirrored into the playlist's playerState
 * and broadcast, and the MediaPlayer callbacks finish what startTrack begins: onPrepared starts
 * playback, onCompletion advances, and onError stops.
 */
package com.VelvoRo.CantosdeColeiroMateiro;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the current Playlist with one MediaPlayer. The screens bind to it for the getters and start
 * it with the intents of getPlayAction() and the other action getters. Every change is broadcast
 * with CATEGORY_DEFAULT. The list's own order is the play order, so a shuffled list plays shuffled.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * The index played when a play intent names no valid track, or when a list is set with auto-play on.
     */
    public int startIndex;

    private Playlist playlist;
    private boolean autoPlay;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    /**
     * Only stored and echoed in STATE_CHANGED broadcasts; a play intent without PLAYER_TYPE keeps
     * the previous value.
     */
    private int playerType;
    private MediaPlayer mediaPlayer;
    /**
     * Turns true only in onPrepared and false on every reset, so the position, duration and seek
     * methods never touch a player that has no data source.
     */
    private boolean prepared;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_NOT_STICKY the system never restarts the service with a null intent.
        String action = intent.getAction();

        if (getPlayAction().equals(action)) {
            // Missing extras fall back: the player type keeps its last value and the track index
            // becomes startIndex, which play may correct further.
            playerType = intent.getIntExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.PLAYER_TYPE", playerType);
            play(intent.getIntExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.TRACK_INDEX", startIndex));
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            // stop broadcasts the Stopped state before stopSelf, and onDestroy then releases the
            // player.
            stop();
            stopSelf();
        } else if (getPrevAction().equals(action)) {
            if (playlist != null) {
                // The list moves first and moveTo then follows its current item; without a
                // playlist, prev and next do nothing.
                playlist.previous();
                moveTo(playlist.getCurrentItem());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                moveTo(playlist.getCurrentItem());
            }
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (mediaPlayer != null) {
            // Cleared so that a released player is never reused.
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return "com.VelvoRo.CantosdeColeiroMateiro.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.VelvoRo.CantosdeColeiroMateiro.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.VelvoRo.CantosdeColeiroMateiro.audio.action.STOP";
    }

    public String getPrevAction() {
        return "com.VelvoRo.CantosdeColeiroMateiro.audio.action.PREV";
    }

    public String getNextAction() {
        return "com.VelvoRo.CantosdeColeiroMateiro.audio.action.NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The track already playing keeps playing; the new list only decides what comes next.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The new list starts with the current state so it matches the player before the next
            // setState.
            playlist.playerState = state;
            if (autoPlay) {
                play(startIndex);
            }
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getState() {
        return state;
    }

    public String getNowPlayingText() {
        // Falls back to the no_track string while stopped or before any track was started.
        if (state != PlaybackState.Stopped && currentItem != null) {
            return currentItem.title;
        }
        return getString(R.string.no_track);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isStreaming() {
        return state != PlaybackState.Stopped && currentItem != null && !currentItem.isAsset();
    }

    public int getPosition() {
        // -1 means nothing is prepared yet, for example during Preparing or after stop.
        return (prepared ? mediaPlayer.getCurrentPosition() : -1);
    }

    public int getDuration() {
        return (prepared ? mediaPlayer.getDuration() : -1);
    }

    public void seekTo(int ms) {
        if (prepared) {
            mediaPlayer.seekTo(ms);
        }
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return (playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL);
    }

    public Playlist.RepeatMode getRepeatMode() {
        // A null repeatMode in the playlist reads as OFF.
        return (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /**
     * Play on the paused track resumes it, play on the track already playing leaves it alone, and
     * any other track starts from the beginning.
     */
    private void play(int index) {
        // A missing or empty list ignores the request, and the state stays as it was.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // Bad index fallback: with 3 tracks, index 7 and startIndex 1 play track 1; with
            // startIndex 5 they play track 0.
            index = (playlist.isValidIndex(startIndex) ? startIndex : 0);
        }
        AudioItem item = playlist.getItem(index);
        playlist.setCurrentIndex(index);

        // Same track while Preparing or Playing: nothing happens. Paused and prepared resumes;
        // paused before preparation returns to Preparing so that onPrepared will start it.
        if (state != PlaybackState.Stopped && AudioItem.isSameTrack(item, currentItem)) {
            if (state == PlaybackState.Paused) {
                if (prepared) {
                    mediaPlayer.start();
                    setState(PlaybackState.Playing);
                } else {
                    setState(PlaybackState.Preparing);
                }
            }
        } else {
            startTrack(item);
        }
    }

    /**
     * While paused before the track was prepared, the player is left preparing and onPrepared
     * does not start it.
     */
    private void pause() {
        if (state == PlaybackState.Playing) {
            mediaPlayer.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // reset keeps the MediaPlayer object for reuse by startTrack, returning it to the idle
        // state.
        if (mediaPlayer != null) {
            mediaPlayer.reset();
        }
        prepared = false;
        // Only a real change is broadcast, so repeated stops stay silent.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
            sendNowPlayingText();
        }
    }

    /**
     * Moving past either end of a list that does not repeat stops. Otherwise, while stopped only
     * the list's index moves, and while playing or paused the new track plays.
     */
    private void moveTo(AudioItem item) {
        if (item == null) {
            stop();
        } else if (state == PlaybackState.Stopped) {
            // Only listeners hear about the move; no player is created or prepared.
            sendBroadcast(newBroadcast("TRACK_CHANGED"));
        } else {
            startTrack(item);
        }
    }

    private void startTrack(AudioItem item) {
        currentItem = item;
        prepared = false;
        // Listeners are attached once, when the player is created; later tracks reuse it after
        // reset.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnSeekCompleteListener(this);
        } else {
            mediaPlayer.reset();
        }

        // Preparing is set before prepareAsync so that onPrepared, which starts playback only in
        // that state, plays the new track.
        setState(PlaybackState.Preparing);
        sendBroadcast(newBroadcast("TRACK_CHANGED"));
        sendNowPlayingText();

        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // With folder sounds and uri song.mp3 the asset path is sounds/song.mp3; an empty
                // or null folder uses the uri as it is.
                AssetFileDescriptor descriptor = getAssets().openFd(folder == null || folder.length() == 0 ?
                        item.uri : folder + "/" + item.uri);
                mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            } else {
                mediaPlayer.setDataSource(item.uri);
            }
            mediaPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            // A missing asset or bad uri fails at once, with the state already Preparing, so stop
            // inside fail reports Stopped.
            fail();
        }
    }

    private void fail() {
        Intent intent = newBroadcast("ERROR");
        // Uses currentItem, which startTrack set before any failure could occur.
        intent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.ERROR_MESSAGE",
                getString(R.string.unable_to_play_track, currentItem.title));
        sendBroadcast(intent);
        stop();
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        prepared = true;
        // If pause arrived during preparation, the state is Paused and the track waits here
        // unplayed until play resumes it.
        if (state == PlaybackState.Preparing) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    /**
     * ONE_TRACK plays the track again. Otherwise the list moves on in play order (shuffled or not):
     * OFF stops after the last track, ALL_TRACKS goes on from the first.
     */
    @Override
    public void onCompletion(MediaPlayer player) {
        if (getRepeatMode() == Playlist.RepeatMode.ONE_TRACK) {
            // The finished player restarts from the beginning of the same track without preparing
            // again.
            player.start();
        } else if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            // moveTo stops when the list gives no next item and otherwise starts the new one,
            // since the state is not Stopped here.
            moveTo(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer player) {
        Intent intent = newBroadcast("POSITION_CHANGED");
        // Reports where the player actually landed, which can differ from the requested
        // milliseconds.
        intent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.SEEK_POSITION", player.getCurrentPosition());
        sendBroadcast(intent);
    }

    private void setState(PlaybackState state) {
        this.state = state;
        // Mirrored into the playlist so both always hold the same state.
        if (playlist != null) {
            playlist.playerState = state;
        }
        Intent intent = newBroadcast("STATE_CHANGED");
        intent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.STATE", state.name());
        intent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.PLAYER_TYPE", playerType);
        intent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.CURRENT_ITEM", currentItem);
        sendBroadcast(intent);
    }

    private void sendNowPlayingText() {
        Intent intent = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        sendBroadcast(intent);
    }

    private Intent newBroadcast(String name) {
        // All broadcasts share this prefix and CATEGORY_DEFAULT, so receivers filter on
        // com.VelvoRo.CantosdeColeiroMateiro.broadcast. plus a name such as STATE_CHANGED.
        Intent intent = new Intent("com.VelvoRo.CantosdeColeiroMateiro.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
