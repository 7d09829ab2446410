package com.VelvoRo.CantosdeColeiroMateiro;

/**
 * Fallback that shows only the item's own title and description, with every other field blank.
 */
final class Audio191875$18 implements Runnable
{
    final Audio191875 this$0;
    final AudioItem val$audioItem;

    Audio191875$18(Audio191875 paramAudio, AudioItem paramAudioItem)
    {
        this$0 = paramAudio;
        val$audioItem = paramAudioItem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio191875.access$5000(this$0);
        Audio191875.access$5200(this$0);
        this$0.trackInfoTitle = val$audioItem.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$audioItem.description;
        Audio191875.access$4800(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
