package com.VelvoRo.CantosdeColeiroMateiro;

import android.widget.Toast;

/**
 * On a failed lookup, dialog 3 is closed and a long toast is shown, with no info dialog.
 */
final class TrackInfoFailedTask implements Runnable {
	private final Audio191874 activity;
	
	TrackInfoFailedTask(Audio191874 activity) {
		this.activity = activity;
	}

    public final void run() {
        // Remove previous dialogs as necessary!
		this.activity.removeDialog(3);
		
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
