package com.dorvavex.umdaiman;

// Referenced classes of package com.dorvavex.umdaiman:
//            Audio457797

final class AssetTrackInfoErrorNotifier
    implements Runnable
{

    final Audio457797 this$0;
    final AudioItem val$a;

    AssetTrackInfoErrorNotifier(Audio457797 AudioItem1, AudioItem audioitem)
    {
        this$0 = AudioItem1;
        val$a = audioitem;
    }

    /**
     * Same fields as a null TrackInfo result, but the view is refreshed before the fields are
     * filled and applied, not after showingTrackInfo is set.
     */
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.refreshTrackInfoView();
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.applyTrackInfoFields();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
