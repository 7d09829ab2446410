package com.VelvoRo.CantosdeColeiroMateiro;

/**
 * Hands a metadata download result for the captured audio item to the outer class.
 */
final class Audio191875$16 implements MetadataTask.DownloadListener {
    final Audio191875 this$0;
    final AudioItem val$audioItem;

    Audio191875$16(Audio191875 paramAudio, AudioItem paramAudioItem) {
        this$0 = paramAudio;
        val$audioItem = paramAudioItem;
    }

    @Override
    public final void onResult(DownloadResult downloadResult) {
        Audio191875.access$3000(this$0, val$audioItem, downloadResult);
    }

    @Override
    public final void onError(String error, int code) {
        // Only codes -3 and -1 keep the error text in lastBadHtml; all other codes are dropped.
        switch (code) {
            case -3:
            case -1:
                this$0.lastBadHtml = error;
                break;
            default:
                break;
        }
    }
}
