package com.VelvoRo.CantosdeColeiroMateiro;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// Stand-in so Playlist.playerState compiles: the playback helper replaces this whole file with
// the real AudioService.
public class AudioService extends Service {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
