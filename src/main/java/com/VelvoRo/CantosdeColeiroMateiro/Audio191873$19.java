package com.VelvoRo.CantosdeColeiroMateiro;

import android.widget.Toast;

final class Audio191873$19 implements Runnable {
	final Audio191873 this$0;

	Audio191873$19(Audio191873 audio) {
		super();
		this$0 = audio;
	}

	@Override
	final public void run() {
		this$0.removeDialog(3);
		// Dialog 3 is removed and no track-info dialog is opened; only this toast tells the user.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
