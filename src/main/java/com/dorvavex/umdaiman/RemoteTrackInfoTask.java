/*
 * Reads a track's tags through MediaMetadataRetriever, with the uri as a network or file data
 * source.
 */
package com.dorvavex.umdaiman;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track from its uri.
 */
final class RemoteTrackInfoTask extends TrackInfoTask.TagTask<String> {
    RemoteTrackInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, String uri) {
        // Passes an empty header map, so no extra request headers are sent.
        retriever.setDataSource(uri, new HashMap<String, String>());
    }
}
