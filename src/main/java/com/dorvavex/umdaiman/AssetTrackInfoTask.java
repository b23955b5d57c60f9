/*
 * Adapts TrackInfoTask.TagTask to sources given as AssetFileDescriptor.
 */
package com.dorvavex.umdaiman;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a track bundled in the app's assets.
 */
final class AssetTrackInfoTask extends TrackInfoTask.TagTask<AssetFileDescriptor> {
    AssetTrackInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor file) {
        // Offset and length limit the retriever to this asset's bytes, since the descriptor's file
        // can also hold other assets.
        retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
    }
}
