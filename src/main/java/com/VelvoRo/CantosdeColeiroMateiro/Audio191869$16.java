package com.VelvoRo.CantosdeColeiroMateiro;

/**
 * Download callback. A result updates the outer activity's track info for this item.
 */
final class Audio191869$16 implements Downloader.DownloadListener
{
   final Audio191869 outer;
   final AudioItem item;

   Audio191869$16(Audio191869 outer, AudioItem item)
   {
       this.outer = outer;
       this.item = item;
   }

   @Override
   public final void onResult(DownloadResult result)
   {
       outer.applyTrackInfo(item, result);
   }

   @Override
   public final void onError(String error, int errorCode)
   {
       // Only error codes -3 and -1 record the message; any other code is ignored.
       switch (errorCode)
       {
           case -3:
           case -1:
               outer.errorMessage = error;
               break;
           default:
               break;
       }
   }
}
