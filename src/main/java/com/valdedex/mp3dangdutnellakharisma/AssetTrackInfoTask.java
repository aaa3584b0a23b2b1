/*
 * Hands a retriever the byte range that an asset descriptor marks out and returns the tags
 * readTags finds, or null when the retriever rejects the source.
 */
package com.valdedex.mp3dangdutnellakharisma;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset's own tags from its descriptor.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetTrackInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastInfo doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is used, so at least one must be passed.
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are needed because an asset descriptor can point into a range of
            // the packed application file rather than a whole file.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on both the success and the rejection path, so the asset handle is closed
            // either way.
            try {
                descriptor.close();
            } catch (IOException e) {
                // already closed
            }
        }
        return readTags(retriever);
    }
}
