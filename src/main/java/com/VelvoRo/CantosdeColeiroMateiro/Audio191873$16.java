package com.VelvoRo.CantosdeColeiroMateiro;

final class Audio191873$16 implements 
MetadataTask.DownloadListener {
	final Audio191873 this$0;
	final AudioItem val$selectedAudioItem;
	Audio191873$16(Audio191873 audio, AudioItem item) {
		super();
		this$0 = audio;
		val$selectedAudioItem = item;
	}

	@Override
	final public void onDownloadComplete(DownloadResult dr) {
		// Passes the item captured when the download started, not the current selection.
		Audio191873.access$3000(this$0, val$selectedAudioItem, dr);
	}

	@Override
	final public void onDownloadError(String message, int code) {
		// Only codes -1 and -3 keep the message; other errors are ignored.
		if (code == -1 || code == -3) {
			this$0.lastBadHtml = message;
		}
	}
}
