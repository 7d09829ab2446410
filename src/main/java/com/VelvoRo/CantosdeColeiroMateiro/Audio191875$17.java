package com.VelvoRo.CantosdeColeiroMateiro;

final class Audio191875$17 implements TrackInfoListener {
    final Audio191875 this$0;
    final AudioItem val$audioItem;

    Audio191875$17(Audio191875 paramAudio, AudioItem paramAudioItem) {
        this$0 = paramAudio;
        val$audioItem = paramAudioItem;
    }

    /**
     * Dialog 3 is removed first and dialog 2 shown last, after every field is set.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        Audio191875.access$5000(this$0);
        this$0.trackInfoTitle = val$audioItem.title;
        // A null result leaves artist, album and year as empty strings, not null. Title and
        // description always come from the item.
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$audioItem.description;
        Audio191875.access$4800(this$0);
        this$0.showingTrackInfo = true;
        Audio191875.access$5200(this$0);
        this$0.showDialog(2);
    }
}
