/*
 * A callback told a key and its new cache status.
 */
package com.valdedex.mp3dangdutnellakharisma;

public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
