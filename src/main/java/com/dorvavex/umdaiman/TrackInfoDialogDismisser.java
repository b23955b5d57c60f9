package com.dorvavex.umdaiman;

import android.widget.Toast;

// Referenced classes of package com.dorvavex.umdaiman:
//            Audio457797

final class TrackInfoDialogDismisser
    implements Runnable
{

    final Audio457797 this$0;

    TrackInfoDialogDismisser(Audio457797 AudioItem)
    {
        this$0 = AudioItem;
    }

    /**
     * Dismisses dialog 3 and shows a long toast; duration 1 is Toast.LENGTH_LONG.
     */
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
