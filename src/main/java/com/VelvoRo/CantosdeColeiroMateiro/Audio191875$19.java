package com.VelvoRo.CantosdeColeiroMateiro;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info cannot be fetched.
 */
final class Audio191875$19 implements Runnable
{
    final Audio191875 this$0;

    Audio191875$19(Audio191875 paramAudio)
    {
        this$0 = paramAudio;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
