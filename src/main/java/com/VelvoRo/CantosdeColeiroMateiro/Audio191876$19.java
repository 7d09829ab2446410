package com.VelvoRo.CantosdeColeiroMateiro;

import android.widget.Toast;

final class Audio191876$19 implements Runnable {
	final Audio191876 activity;

	Audio191876$19(Audio191876 activityArg) {
		activity = activityArg;
	}

	@Override
	public final void run() {
		// Removes dialog 3 and shows a toast instead of opening the track info dialog.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
