package com.VelvoRo.CantosdeColeiroMateiro;

final class Audio191876$18 implements Runnable {
	final Audio191876 activity;
	final AudioItem item;

	Audio191876$18(Audio191876 activityArg,
			AudioItem itemArg) {
		activity = activityArg;
		item = itemArg;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio191876.access$5000(activity);
		Audio191876.access$5200(activity);
		// Fills the same fields as the null-result case in Audio191876$17, but access$5200 runs
		// here before they are set.
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum =  "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio191876.access$4800(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
