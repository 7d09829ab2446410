package com.VelvoRo.CantosdeColeiroMateiro;

final class Audio191873$17 implements
TrackInfoListener {
	final Audio191873 this$0;
	final AudioItem val$selectedAudioItem;
	Audio191873$17(Audio191873 audio, AudioItem item) {
		super();
		this$0 = audio;
		val$selectedAudioItem = item;
	}

	@Override
	final public void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown at the end.
		this$0.removeDialog(3);
		Audio191873.access$5000(this$0);

		// Title and description always come from the selected item; only artist, album and year
		// come from trackInfo.
		this$0.trackInfoTitle = val$selectedAudioItem.title;
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			// A null trackInfo still opens the dialog, with these fields empty.
			this$0.trackInfoArtist = this$0.trackInfoAlbum = 
					this$0.trackInfoYear = "";
		}

		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$selectedAudioItem.description;

		Audio191873.access$4800(this$0);
		this$0.showingTrackInfo = true;
		Audio191873.access$5200(this$0);
		this$0.showDialog(2);
	}
}
