/*
 * A subclass supplies doInBackground from its Params, and readTags turns a retriever's tags into
 * the ShoutcastInfo it can return. onPostExecute then sends a null result to onTrackInfoFailed and
 * anything else to onTrackInfoLoaded, both on the main thread.
 */
package com.valdedex.mp3dangdutnellakharisma;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Looks a track's information up off the main thread and tells its listener on the main thread:
 * onTrackInfoLoaded with what was found, onTrackInfoFailed when nothing was.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, ShoutcastInfo> {
    private final TrackInfoListener listener;

    protected TrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    /**
     * The title and bitrate tags a retriever with its source set finds; null without tags.
     */
    static ShoutcastInfo readTags(MediaMetadataRetriever retriever) {
        try {
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            if (title == null && bitrate == null) {
                return null;
            }
            ShoutcastInfo info = new ShoutcastInfo();
            info.title = title != null ? title : "";
            // The tag holds bits per second, so "128000" becomes 128; a missing tag gives 0.
            info.bitrate = bitrate != null ? Integer.parseInt(bitrate) / 1000 : 0;
            return info;
        } finally {
            try {
                // In finally, so the retriever is freed even when extraction or parsing throws;
                // the caller must not use it after readTags returns.
                retriever.release();
            } catch (IOException e) {
                // nothing more to free
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info != null) {
            listener.onTrackInfoLoaded(info);
        } else {
            listener.onTrackInfoFailed();
        }
    }
}
