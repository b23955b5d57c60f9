/*
 * Reads track metadata off the main thread and hands the result to a Listener through AsyncTask's
 * onPostExecute, which runs on the main thread. TagTask fixes the result type to TrackInfo.
 * Subclasses only supply setSource. doInBackground uses the first parameter only, and any failure
 * while setting the source or reading the tags becomes a null result for the listener.
 */
package com.dorvavex.umdaiman;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Fetches a track's info in the background.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    /**
     * Implemented by TrackInfoListener, which fills and shows the track info dialog.
     */
    interface Listener {
        /**
         * Called on the main thread; info is null when no tags could be read.
         */
        void onTrackInfo(TrackInfo info);
    }

    /**
     * Reads the artist, album and year tags of a track through MediaMetadataRetriever.
     */
    abstract static class TagTask<Params> extends TrackInfoTask<Params, TrackInfo> {
        private final Listener listener;

        TagTask(Listener listener) {
            this.listener = listener;
        }

        /**
         * Points the retriever at the track.
         */
        abstract void setSource(MediaMetadataRetriever retriever, Params track);

        @Override
        protected final TrackInfo doInBackground(Params... tracks) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // Only tracks[0] is read; calling execute with no tracks throws
                // ArrayIndexOutOfBoundsException, which is caught below and gives null.
                setSource(retriever, tracks[0]);
                TrackInfo info = new TrackInfo();
                info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                retriever.release();
                return info;
            } catch (IOException | RuntimeException e) {
                return null;
            }
        }

        @Override
        protected final void onPostExecute(TrackInfo info) {
            // Runs on the main thread after doInBackground, so the listener may touch views and
            // dialogs directly.
            listener.onTrackInfo(info);
        }
    }
}
