/*
 * True only when external storage is mounted read-write; a read-only mount gives false.
 */
package com.valdedex.mp3dangdutnellakharisma;

import android.os.Environment;

public class StorageChecker {
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
