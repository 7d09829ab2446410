package com.VelvoRo.CantosdeColeiroMateiro;

/**
 * Shows the track dialog with only the item's title and URL; every other field is left empty.
 */
final class Audio191869$18 implements Runnable
{
    final Audio191869 outer;
    final AudioItem item;

    Audio191869$18(Audio191869 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.prepareTrackDialog();
        outer.trackName = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackGenre = "";
        outer.trackComment = "";
        outer.trackUrl = item.url;
        outer.refreshTrackDisplay();
        outer.infoLoaded = true;
        outer.showDialog(2);
    }
}
