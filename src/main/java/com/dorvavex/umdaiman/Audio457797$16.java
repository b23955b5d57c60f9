package com.dorvavex.umdaiman;

final class Audio457797$16 implements LiveTrackInfoTask.Listener
{
   final Audio457797 this$0;
   final AudioItem val$a;

   Audio457797$16(Audio457797 audiopad, AudioItem audioitem)
   {
      this$0 = audiopad;
      val$a = audioitem;
   }

   @Override
   public final void onInfoLoaded(ShoutcastInfo shoutcastinfo)
   {
      this$0.showTrackInfo(val$a, shoutcastinfo);
   }

   @Override
   public final void onError(String s, int i)
   {
      if (i == -3 || i == -1)
         this$0.audioTrackURL = s;
   }
}
