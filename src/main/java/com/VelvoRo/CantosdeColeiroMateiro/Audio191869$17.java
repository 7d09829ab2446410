package com.VelvoRo.CantosdeColeiroMateiro;

/**
 * Fills the track fields for this item, then removes dialog 3 and shows dialog 2.
 */
final class Audio191869$17 implements TrackInfoListener
{
   final Audio191869 outer;
   final AudioItem item;

   Audio191869$17(Audio191869 outer, AudioItem item)
   {
       this.outer = outer;
       this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo)
   {
       outer.removeDialog(3);
       outer.clearTrackInfo();
       outer.trackName = item.title;
       // When there is no info, artist, album and genre are set to empty strings, so no values
       // remain from a previous track.
       if (trackInfo != null)
       {
           outer.trackArtist = trackInfo.artist;
           outer.trackAlbum = trackInfo.album;
           outer.trackGenre = trackInfo.genre;
       }
       else
       {
           outer.trackArtist = "";
           outer.trackAlbum = "";
           outer.trackGenre = "";
       }
       outer.trackComment = "";
       outer.trackUrl = item.url;
       outer.refreshTrackDisplay();
       outer.infoLoaded = true;
       outer.prepareTrackDialog();
       outer.showDialog(2);
   }
}
