package com.VelvoRo.CantosdeColeiroMateiro;

/**
 * Shows the item's title and description with no lookup. All other track info fields are blanked.
 */
final class ShowTrackInfoTask implements Runnable {

	private final Audio191874 activity;
	private final AudioItem item;
	
	ShowTrackInfoTask(Audio191874 activity, AudioItem item) {
		this.activity = activity;

		this.item = item;
	}

    public final void run() {
        // Remove previous dialogs as necessary!
		this.activity.removeDialog(3);
        
        // Finally set new values and show the new dialog!
		this.activity.resetTrackInfo();
		// The controls are refreshed before showingTrackInfo is set, so this refresh sees its
		// earlier value.
		this.activity.refreshTrackControls();

        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = ""; //$NON-NLS-1$
        this.activity.trackInfoAlbum = ""; //$NON-NLS-1$
        this.activity.trackInfoYear = ""; //$NON-NLS-1$
        this.activity.trackInfoShoutcast = ""; //$NON-NLS-1$
        this.activity.trackInfoDescription = this.item.description;

        this.activity.refreshTrackInfo();

        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
