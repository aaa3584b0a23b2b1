/*
 * Lists player kinds; STREAM is the only one and is PodcastPreferences' default.
 */
package com.valdedex.mp3dangdutnellakharisma;

public enum PlayerType {
    STREAM
}
