package com.VelvoRo.CantosdeColeiroMateiro;

final class Audio191870$18 implements Runnable {
    final Audio191870 activity;
    final AudioItem item;

    Audio191870$18(Audio191870 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Gives the same fields as a null-metadata callback in Audio191870$17.
     */
    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio191870.resetTrackInfo(activity);
        // Unlike Audio191870$17, navigation is updated before the fields change and before
        // detailsReady is set.
        Audio191870.updateNavigation(activity);
        activity.detailTitle = item.title;
        activity.detailLabel = "";
        activity.detailAuthor = "";
        activity.detailInfo = "";
        activity.detailNotes = "";
        activity.detailDescription = item.description;
        Audio191870.updateTrackView(activity);
        activity.detailsReady = true;
        activity.showDialog(2);
    }
}
