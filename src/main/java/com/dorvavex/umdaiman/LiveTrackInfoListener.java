package com.dorvavex.umdaiman;

final class LiveTrackInfoListener implements LiveTrackInfoTask.Listener
{
   final Audio457797 this$0;
   final AudioItem val$a;

   LiveTrackInfoListener(Audio457797 audiopad, AudioItem audioitem)
   {
      this$0 = audiopad;
      val$a = audioitem;
   }

   @Override
   public final void onInfoLoaded(ShoutcastInfo shoutcastinfo)
   {
      Audio457797.deliverTrackInfo(this$0, val$a, shoutcastinfo);
   }

   @Override
   public final void onError(String s, int i)
   {
      if (i == -3 || i == -1)
         this$0.lastFailedUrl = s;
   }
}
