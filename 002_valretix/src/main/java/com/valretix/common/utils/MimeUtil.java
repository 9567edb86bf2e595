/*
 * Maps a url's file extension to a MIME type through Android's MimeTypeMap, with a fixed fallback
 * for apk and a generic binary type otherwise.
 */
package com.valretix.common.utils;

import android.webkit.MimeTypeMap;

public class MimeUtil {

    private static final String MIME_APK = "application/vnd.android.package-archive";

    /**
     * The MIME type of the url's file extension; "application/octet-stream" when unknown.
     */
    public static String getMimeTypeByUrl(String url) {
        // A url with no extension gives "", which finds no type and so ends in the octet-stream
        // fallback.
        String extension = IdsUtil.getFileFormat(url).toLowerCase();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (null != type) {
            return type;
        }
        return "apk".equals(extension) ? MIME_APK : "application/octet-stream";
    }
}
