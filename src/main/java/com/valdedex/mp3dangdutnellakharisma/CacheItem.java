/*
 * Holds one URL's cache record as plain public fields that callers read and set directly.
 */
package com.valdedex.mp3dangdutnellakharisma;

/**
 * What the audio cache records of one URL: its status, whether a downloaded copy is flagged as
 * cached, the copy's file name and the stored playback progress.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * empty() returns this same instance on every call, so every caller shares its fields.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public CacheStatus status = CacheStatus.NONE;
    public boolean flagged;
    public String fileName;
    public int progress;

    public static CacheItem empty() {
        return EMPTY;
    }
}
