/*
 * Runnable that ends a failed track info request: it removes the wait dialog by its id and shows a
 * long toast saying the info could not be fetched.
 */
package com.dorvavex.umdaiman;

import android.widget.Toast;

final class TrackInfoDialogDismisser
    implements Runnable
{

    final Audio457797 activity;

    TrackInfoDialogDismisser(Audio457797 activity)
    {
        this.activity = activity;
    }

    /**
     * Dismisses the wait dialog and shows a long toast.
     */
    @Override
    public final void run()
    {
        activity.removeDialog(Audio457797.GET_TRACK_INFO_DIALOG_ID);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
