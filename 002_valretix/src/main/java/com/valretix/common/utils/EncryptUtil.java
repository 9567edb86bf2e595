/*
 * Hashes text with SHA-1 and renders the 20-byte digest as 40 lowercase hex characters.
 */
package com.valretix.common.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;

public class EncryptUtil {

    /**
     * SHA-1 of the UTF-8 text as lowercase hex; "" if it can't be computed.
     */
    public static String encryptSHA1ToString(String data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(data.getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Masking keeps each byte in 0..255, so %02x gives exactly two digits, e.g. "0a"
                // for 10.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // A null data throws a NullPointerException that is caught here, so null input also
            // gives "".
            LogUtil.e("SHA-1 failed: " + e);
            return "";
        }
    }
}
