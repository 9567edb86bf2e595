package com.valretix.common.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapUtil {

    /**
     * Decodes the image file scaled down by a power of two to about the size asked; null when it can't
     * be read.
     */
    public static Bitmap getBitmapFromFile(String pathName, int reqWidth, int reqHeight) {
        int[] dimen = getImageDimenByPathName(pathName);
        if (-1 == dimen[0] || -1 == dimen[1]) {
            return null;
        }
        int sampleSize = 1;
        while (reqWidth > 0 && reqHeight > 0
                && dimen[0] / (sampleSize * 2) >= reqWidth && dimen[1] / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        try {
            return BitmapFactory.decodeFile(pathName, options);
        } catch (Throwable e) {
            LogUtil.w("Failed to decode " + pathName + ": " + e);
            return null;
        }
    }

    /**
     * {width, height} of the image file, -1 each when it can't be read.
     */
    public static int[] getImageDimenByPathName(String pathName) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.outWidth = -1;
        options.outHeight = -1;
        if (!StringUtil.isEmpty(pathName)) {
            BitmapFactory.decodeFile(pathName, options);
        }
        return new int[]{options.outWidth, options.outHeight};
    }
}
