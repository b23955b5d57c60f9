/*
 * Receives the tag result on the main thread and copies it, together with the AudioItem captured
 * at construction, into the activity's track info fields. It then refreshes the info view and
 * shows the track info dialog. The fields are all written before applyTrackInfoFields and
 * refreshTrackInfoView run, so those calls see the new track's values.
 */
package com.dorvavex.umdaiman;

final class TrackInfoListener implements TrackInfoTask.Listener
{
   final Audio457797 activity;
   final AudioItem item;

   TrackInfoListener(Audio457797 activity, AudioItem item)
   {
      this.activity = activity;
      this.item = item;
   }

   /**
    * The wait dialog is removed before the track info dialog is shown. A null TrackInfo blanks
    * artist, album and year instead of keeping earlier values, and the shoutcast field is always
    * cleared.
    */
   @Override
   public final void onTrackInfo(TrackInfo info)
   {
      activity.removeDialog(Audio457797.GET_TRACK_INFO_DIALOG_ID);
      activity.clearTrackInfo();
      // Title and description come from the item rather than the tags, so they still appear when
      // info is null.
      activity.trackInfoTitle = item.title;
      if (info != null)
      {
         activity.trackInfoArtist = info.artist;
         activity.trackInfoAlbum = info.album;
         activity.trackInfoYear = info.year;
      }
      else
      {
         activity.trackInfoArtist = "";
         activity.trackInfoAlbum = "";
         activity.trackInfoYear = "";
      }
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      activity.applyTrackInfoFields();
      activity.showingTrackInfo = true;
      activity.refreshTrackInfoView();
      activity.showDialog(Audio457797.DIALOG_TRACK_INFO);
   }
}
