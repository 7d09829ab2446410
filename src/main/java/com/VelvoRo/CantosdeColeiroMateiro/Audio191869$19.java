package com.VelvoRo.CantosdeColeiroMateiro;

import android.widget.Toast;

final class Audio191869$19 implements Runnable
{
   final Audio191869 outer;

   Audio191869$19(Audio191869 outer)
   {
       this.outer = outer;
   }

   @Override
   public final void run()
   {
       outer.removeDialog(3);
       // Removes dialog 3 and shows a long toast; 1 is Toast.LENGTH_LONG.
       Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
   }
}
