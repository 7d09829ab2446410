package com.VelvoRo.CantosdeColeiroMateiro;

/**
 * Forwards one download's outcome to the activity, tied to the item this listener was created
 * with.
 */
final class DownloadTrackListener implements DownloadTask.DownloadListener {

	private final Audio191874 activity;
	private final AudioItem item;
	
	DownloadTrackListener(Audio191874 activity, AudioItem item) {
		this.activity = activity;
		
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(DownloadResult downloadResult) {
		this.activity.showTrackInfo(this.item, downloadResult);
	}

	@Override
	public final void onDownloadError(String urlString, int errorCode) {
		// Only error codes -3 and -1 keep the returned string.
		switch (errorCode) {
		case -3:
		case -1:
			// Any other error code is ignored and leaves lastBadHtml unchanged.
			this.activity.lastBadHtml = urlString;
			break;
		default:
			break;
		}
	}
}
