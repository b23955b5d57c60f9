/*
 * Runnable that closes the track-info progress dialog on an Audio457797 screen and opens its track
 * info dialog. The dialog shows only the item's title and description; artist, album, year and
 * shoutcast are blanked.
 */
package com.dorvavex.umdaiman;

final class AssetTrackInfoErrorNotifier
    implements Runnable
{

    /**
     * run() works Android dialogs and fields of this screen, so it has to execute on the screen's
     * main thread.
     */
    final Audio457797 activity;
    final AudioItem item;

    AssetTrackInfoErrorNotifier(Audio457797 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Same fields as a null TrackInfo result, but the view is refreshed before the fields are
     * filled and applied, not after showingTrackInfo is set.
     */
    @Override
    public final void run()
    {
        activity.removeDialog(Audio457797.GET_TRACK_INFO_DIALOG_ID);
        activity.clearTrackInfo();
        activity.refreshTrackInfoView();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.applyTrackInfoFields();
        activity.showingTrackInfo = true;
        activity.showDialog(Audio457797.DIALOG_TRACK_INFO);
    }
}
