/*
 * Connects a LiveTrackInfoTask to Audio457797. Loaded info goes to deliverTrackInfo for the item.
 * A format or I/O failure stores the URL in lastFailedUrl; an HTTP status error does not.
 */
package com.dorvavex.umdaiman;

final class LiveTrackInfoListener implements LiveTrackInfoTask.Listener
{
   final Audio457797 activity;
   final AudioItem item;

   LiveTrackInfoListener(Audio457797 activity, AudioItem item)
   {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onInfoLoaded(ShoutcastInfo info)
   {
      Audio457797.deliverTrackInfo(activity, item, info);
   }

   @Override
   public final void onError(String url, int code)
   {
      if (code == LiveTrackInfoTask.ERROR_FORMAT || code == LiveTrackInfoTask.ERROR_IO)
         activity.lastFailedUrl = url;
   }
}
