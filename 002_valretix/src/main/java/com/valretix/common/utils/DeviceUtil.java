/*
 * Reads the hardware address of the interface named wlan0 and formats it as colon-separated
 * lowercase hex.
 */
package com.valretix.common.utils;

import android.content.Context;

import java.net.NetworkInterface;
import java.util.Collections;

public class DeviceUtil {

    /**
     * The MAC address of the wlan0 interface as "aa:bb:cc:dd:ee:ff", or "" when there is none.
     */
    public static String getMacAddress(Context context) {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Only wlan0 counts, matched ignoring case; when no such interface exists the loop
                // ends and "" is returned.
                if (!"wlan0".equalsIgnoreCase(ni.getName())) {
                    continue;
                }
                byte[] mac = ni.getHardwareAddress();
                if (null == mac) {
                    return "";
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    if (sb.length() > 0) {
                        sb.append(':');
                    }
                    // b & 0xff turns the signed byte into 0..255, so byte -1 prints as "ff".
                    sb.append(String.format("%02x", b & 0xff));
                }
                return sb.toString();
            }
        } catch (Throwable e) {
            // getNetworkInterfaces() may return null, which makes Collections.list throw; that
            // ends here, and "" is returned, like a SocketException.
            LogUtil.w("Failed to read the MAC address: " + e);
        }
        return "";
    }
}
