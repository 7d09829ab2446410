package com.VelvoRo.CantosdeColeiroMateiro;

import android.widget.Toast;

final class Audio191872$19 implements Runnable {
    final Audio191872 activity;

    Audio191872$19(Audio191872 activity) {
        this.activity = activity;
    }

    /**
     * Closes dialog 3 and shows a toast. The detail fields keep their old values.
     */
    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
