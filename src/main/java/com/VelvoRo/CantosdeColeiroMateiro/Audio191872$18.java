package com.VelvoRo.CantosdeColeiroMateiro;

final class Audio191872$18 implements Runnable {
    final Audio191872 activity;
    final AudioItem item;

    Audio191872$18(Audio191872 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Gives the same fields as a null-metadata callback in Audio191872$17.
     */
    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio191872.resetTrackInfo(activity);
        // Unlike Audio191872$17, navigation is updated before the fields change and before
        // detailsReady is set.
        Audio191872.updateNavigation(activity);
        activity.detailTitle = item.title;
        activity.detailLabel = "";
        activity.detailAuthor = "";
        activity.detailInfo = "";
        activity.detailNotes = "";
        activity.detailDescription = item.description;
        Audio191872.updateTrackView(activity);
        activity.detailsReady = true;
        activity.showDialog(2);
    }
}
