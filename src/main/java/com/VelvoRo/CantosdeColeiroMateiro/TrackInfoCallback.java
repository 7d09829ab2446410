package com.VelvoRo.CantosdeColeiroMateiro;

/**
 * Fills the activity's track info fields for one item and shows dialog 2 in place of dialog 3.
 */
final class TrackInfoCallback implements TrackInfoListener {
	private final Audio191874 activity;
	private final AudioItem item;

	TrackInfoCallback(Audio191874 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
        // Remove previous dialogs as necessary!
		this.activity.removeDialog(3);
        
        // Finally set new values and show the new dialog!
		this.activity.resetTrackInfo();
		// Title and description always come from the item. Artist, album and year come from
		// trackInfo, and are blank when it is null.
		this.activity.trackInfoTitle = this.item.title;
	        
		// In this case, we have the track information!
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		} else {
			this.activity.trackInfoArtist = ""; //$NON-NLS-1$
			this.activity.trackInfoAlbum = ""; //$NON-NLS-1$
			this.activity.trackInfoYear = ""; //$NON-NLS-1$
		}
		this.activity.trackInfoShoutcast = ""; //$NON-NLS-1$
		this.activity.trackInfoDescription = this.item.description;

		this.activity.refreshTrackInfo();

		// The flag is set before the controls are refreshed, so the refresh sees that info is
		// being shown.
		this.activity.showingTrackInfo = true;
		this.activity.refreshTrackControls();
		this.activity.showDialog(2);
	}
}
