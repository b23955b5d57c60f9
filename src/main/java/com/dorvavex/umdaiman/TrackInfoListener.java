package com.dorvavex.umdaiman;

final class TrackInfoListener implements TrackInfoTask.Listener
{
   final Audio457797 this$0;
   final AudioItem val$a;

   TrackInfoListener(Audio457797 audiopad, AudioItem audioitem)
   {
      this$0 = audiopad;
      val$a = audioitem;
   }

   /**
    * Dialog 3 is removed before dialog 2 is shown. A null TrackInfo blanks artist, album and year
    * instead of keeping earlier values, and the shoutcast field is always cleared.
    */
   @Override
   public final void onTrackInfo(TrackInfo d)
   {
      this$0.removeDialog(3);
      this$0.clearTrackInfo();
      this$0.trackInfoTitle = val$a.title;
      if (d != null)
      {
         this$0.trackInfoArtist = d.artist;
         this$0.trackInfoAlbum = d.album;
         this$0.trackInfoYear = d.year;
      }
      else
      {
         this$0.trackInfoArtist = "";
         this$0.trackInfoAlbum = "";
         this$0.trackInfoYear = "";
      }
      this$0.trackInfoShoutcast = "";
      this$0.trackInfoDescription = val$a.description;
      this$0.applyTrackInfoFields();
      this$0.showingTrackInfo = true;
      this$0.refreshTrackInfoView();
      this$0.showDialog(2);
   }
}
