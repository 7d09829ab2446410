package com.VelvoRo.CantosdeColeiroMateiro;

final class Audio191872$17 implements TrackInfoListener {
    final Audio191872 activity;
    final AudioItem item;

    Audio191872$17(Audio191872 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Both null and non-null metadata end by opening dialog 2.
     */
    @Override
    public final void onTrackInfo(TrackInfo metadata) {
        activity.removeDialog(3);
        Audio191872.resetTrackInfo(activity);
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
        Audio191872.updateTrackView(activity);
        // Set only after updateTrackView, so the flag is true once the view holds this item's
        // values.
        activity.detailsReady = true;
        Audio191872.updateNavigation(activity);
        activity.showDialog(2);
    }
}
