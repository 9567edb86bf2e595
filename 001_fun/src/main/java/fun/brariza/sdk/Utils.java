/*
 * Computes the lowercase hex MD5 digest of a string, and returns an empty string for null or empty
 * input or when MD5 is unavailable.
 */
package fun.brariza.sdk;

import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {
    public static String md5(String str) {
        if(TextUtils.isEmpty(str)){
            return "";
        }
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");

            byte[] bs = md5.digest(str.getBytes());
            String hexString = "";
            for (byte b : bs) {
                // Masking with 255 turns a signed byte into 0 to 255, and single digits get a
                // leading zero, so byte 0x0A becomes "0a" and a digest always gives 32 characters.
                int temp = b & 255;
                String tempStr = Integer.toHexString(temp);
                if (tempStr.length() == 1) {
                    hexString += "0" + tempStr;
                } else {
                    hexString += tempStr;
                }
            }
            return hexString.toLowerCase();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return "";
    }
}
