package com.dorvavex.umdaiman;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Fetches a track's info in the background.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    interface Listener {
        /**
         * Called on the main thread; info is null when no tags could be read.
         */
        void onTrackInfo(TrackInfo info);
    }

    /**
     * Reads the artist, album and year tags of the retriever's source and releases it.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) throws IOException {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        retriever.release();
        return info;
    }
}
