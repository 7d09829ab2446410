package com.VelvoRo.CantosdeColeiroMateiro;

final class Audio191876$16 implements MetadataTask.DownloadListener {
	final Audio191876 activity;
	final AudioItem item;

	Audio191876$16(Audio191876 activityArg,
			AudioItem itemArg) {
		activity = activityArg;
		item = itemArg;
	}

	@Override
	public final void onDownloadComplete(DownloadResult dlres) {
		Audio191876.access$3000(activity, item, dlres);
	}

	@Override
	public final void onDownloadError(String msg, int errcode) {
		// only these error codes keep the message
		switch(errcode)
		{
			case -3:
			case -1:
				// A message for any other code is dropped, and lastBadHtml keeps its previous
				// value.
				activity.lastBadHtml = msg;
				break;
			default:
				break;
		}
	}

}
