/*
 * Static podcast settings; the class cannot be instantiated, and the Context argument is not read.
 */
package com.VelvoRo.CantosdeColeiroMateiro;

import android.content.Context;

public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The app offers no choice of player: every track goes to the stream player.
     */
    public static PlayerType getPlayerType(Context c) {
        return PlayerType.STREAM;
    }
}
