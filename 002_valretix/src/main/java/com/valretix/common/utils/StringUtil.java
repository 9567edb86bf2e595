/*
 * A null-safe emptiness check for any character sequence.
 */
package com.valretix.common.utils;

public class StringUtil {

    /**
     * True for null and for "".
     */
    public static boolean isEmpty(CharSequence str) {
        return null == str || str.length() == 0;
    }
}
