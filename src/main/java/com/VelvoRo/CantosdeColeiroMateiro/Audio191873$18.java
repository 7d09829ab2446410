package com.VelvoRo.CantosdeColeiroMateiro;

final class Audio191873$18 implements Runnable {
	final Audio191873 this$0;
	final AudioItem val$selectedAudioItem;
	Audio191873$18(Audio191873 audio, AudioItem item) {
		super();
		this$0 = audio;
		val$selectedAudioItem = item;
	}

	@Override
	final public void run() {
		this$0.removeDialog(3);
		Audio191873.access$5000(this$0);
		// Here access$5200 runs before the fields are filled, not after as in the track-info
		// listener.
		Audio191873.access$5200(this$0);

		this$0.trackInfoTitle = val$selectedAudioItem.title;
		// Only title and description are known here, so the other fields are blanked.
		this$0.trackInfoArtist = this$0.trackInfoAlbum = 
				this$0.trackInfoYear = this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$selectedAudioItem.description;

		Audio191873.access$4800(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
