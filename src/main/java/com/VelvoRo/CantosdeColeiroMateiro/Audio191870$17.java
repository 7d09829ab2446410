package com.VelvoRo.CantosdeColeiroMateiro;

final class Audio191870$17 implements TrackInfoListener {
    final Audio191870 activity;
    final AudioItem item;

    Audio191870$17(Audio191870 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Both null and non-null metadata end by opening dialog 2.
     */
    @Override
    public final void onTrackInfo(TrackInfo metadata) {
        activity.removeDialog(3);
        Audio191870.resetTrackInfo(activity);
        activity.detailTitle = item.title;
        // Null metadata still opens the details, with empty strings instead of null for label,
        // author and info.
        if (metadata != null) {
            activity.detailLabel = metadata.label;
            activity.detailAuthor = metadata.author;
            activity.detailInfo = metadata.info;
        } else {
            activity.detailLabel = "";
            activity.detailAuthor = "";
            activity.detailInfo = "";
        }
        activity.detailNotes = "";
        activity.detailDescription = item.description;
        Audio191870.updateTrackView(activity);
        // Set only after updateTrackView, so the flag is true once the view holds this item's
        // values.
        activity.detailsReady = true;
        Audio191870.updateNavigation(activity);
        activity.showDialog(2);
    }
}
