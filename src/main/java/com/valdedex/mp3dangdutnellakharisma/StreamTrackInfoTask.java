/*
 * Points a MediaMetadataRetriever at the URL with an empty header map and reads the tags through
 * readTags.
 */
package com.valdedex.mp3dangdutnellakharisma;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a remote file's tags by its URL.
 */
public class StreamTrackInfoTask extends TrackInfoTask<String> {

    public StreamTrackInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
        } catch (RuntimeException e) {
            return null;
        }
        return readTags(retriever);
    }
}
