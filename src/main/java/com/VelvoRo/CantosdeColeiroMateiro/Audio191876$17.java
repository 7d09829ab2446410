package com.VelvoRo.CantosdeColeiroMateiro;

final class Audio191876$17 implements TrackInfoListener {
	final Audio191876 activity;
	final AudioItem item;

	Audio191876$17(Audio191876 activityArg,
			AudioItem itemArg) {
		activity = activityArg;
		item = itemArg;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo res) {
		// Dialog 3 is removed before dialog 2 opens. A null result blanks artist, album and year.
		// Title and description always come from the item.
		activity.removeDialog(3);
		Audio191876.access$5000(activity);

		activity.trackInfoTitle = item.title;
		if(res != null) {
			activity.trackInfoArtist = res.artist;
			activity.trackInfoAlbum = res.album;
			activity.trackInfoYear = res.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum =  "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio191876.access$4800(activity);
		activity.showingTrackInfo = true;
		Audio191876.access$5200(activity);
		activity.showDialog(2);
	}
}
