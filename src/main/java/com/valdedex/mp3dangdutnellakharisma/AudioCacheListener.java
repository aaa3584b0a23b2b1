package com.valdedex.mp3dangdutnellakharisma;

/**
 * Marks a listener of the audio cache; nothing calls through it.
 */
public interface AudioCacheListener {
}
