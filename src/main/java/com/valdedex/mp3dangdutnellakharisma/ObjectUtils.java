/*
 * Null-safe equality: two nulls are equal, and a null never equals a non-null.
 */
package com.valdedex.mp3dangdutnellakharisma;

public class ObjectUtils {
    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
