package com.VelvoRo.CantosdeColeiroMateiro;

/**
 * Relays download callbacks for one item back to the activity. Errors never show anything from
 * here.
 */
final class Audio191872$16 implements MetadataTask.DownloadListener {
    final Audio191872 activity;
    final AudioItem item;

    Audio191872$16(Audio191872 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result) {
        Audio191872.handleDownloadResult(activity, item, result);
    }

    @Override
    public final void onError(String error, int errorType) {
        // only these error types keep their message
        switch (errorType) {
            // Any other error type leaves lastError untouched, so an earlier message stays in
            // place.
            case -3:
            case -1:
                activity.lastError = error;
                break;
        }
    }
}
