/*
 * Callback pair through which a track lookup reports a result or failure.
 */
package com.valdedex.mp3dangdutnellakharisma;

public interface TrackInfoListener {
    void onTrackInfoFailed();

    void onTrackInfoLoaded(ShoutcastInfo shoutcastInfo);
}
