/*
 * Reads the saved playback mode from the default shared preferences.
 */
package com.dorvavex.umdaiman;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The playback mode saved in the default preferences, STREAM when none is saved.
     */
    static PlaybackMode getPlaybackMode(Context context) {
        String mode = PreferenceManager.getDefaultSharedPreferences(context).getString("playback_mode", PlaybackMode.STREAM.name());
        // A stored string that is not a PlaybackMode name makes valueOf throw
        // IllegalArgumentException.
        return PlaybackMode.valueOf(mode);
    }
}
