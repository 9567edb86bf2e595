/*
 * Computes the average red, green, blue and alpha of a bitmap on the thread that runs it and
 * reports the four integer means through Callback. run calls doCalculate, which fills mResult,
 * then passes the values to onSuccess; if the calculation throws, it passes the exception message
 * to onFailure instead. The bitmap is recycled after processing in every case, so the caller must
 * not use it afterwards.
 */
package com.valretix.core.tasks;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.valretix.common.utils.LogUtil;

/**
 * 【计算图片RGB平均值】
 */

public class RGBAverageTask implements Runnable {

    private Bitmap mTargetBmp;
    private Callback callback;
    /**
     * Holds the means in the order red, green, blue, alpha, the same order onSuccess receives
     * them.
     */
    private int[] mResult = new int[4];

    public RGBAverageTask(Bitmap srcBmp, Callback rgbCallback) {
        mTargetBmp = srcBmp;
        callback = rgbCallback;
    }

    @Override
    public void run() {
        // A null bitmap does nothing and triggers no callback at all.
        if (null != mTargetBmp) {
            try {
                long st = System.currentTimeMillis();
                doCalculate();
                LogUtil.v("ValretixAds", "[RGBA] time -> " + (System.currentTimeMillis() - st));
                if (null != callback) {
                    callback.onSuccess(mResult[0], mResult[1], mResult[2], mResult[3]);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // This is also reached when no pixel qualifies, because doCalculate then divides
                // by zero and throws ArithmeticException.
                if (null != callback) {
                    callback.onFailure(ex.getMessage());
                }
            } finally {
                // 释放bitmap
                mTargetBmp.recycle();
            }
        }
    }

    /**
     * 计算各通道均不为0的像素的RGBA均值
     */
    private void doCalculate() {
        int sRed, sGreen, sBlue, sAlpha;
        sRed = sGreen = sBlue = sAlpha = 0;

        int red, green, blue, alpha;
        // 计入统计的像素数
        int total = 0;

        int width = mTargetBmp.getWidth();
        int height = mTargetBmp.getHeight();
        int[] pixels = new int[width * height];
        // 获取像素点
        mTargetBmp.getPixels(pixels, 0, width, 0, 0, width, height);

        for (int i = 0; i < width * height; i++) {
            red = Color.red(pixels[i]);
            green = Color.green(pixels[i]);
            blue = Color.blue(pixels[i]);
            alpha = Color.alpha(pixels[i]);
            // A pixel is skipped when its red, green or blue is 0; alpha is not tested, so a
            // transparent pixel with nonzero colour still counts.
            if (0 == red || 0 == green || 0 == blue) {
                continue;
            }
            total++;
            sRed += red;
            sGreen += green;
            sBlue += blue;
            sAlpha += alpha;
        }
        // 计算均值
        mResult[0] = sRed / total;
        mResult[1] = sGreen / total;
        mResult[2] = sBlue / total;
        mResult[3] = sAlpha / total;
    }

    public interface Callback {
        void onSuccess(int r, int g, int b, int alpha);
        void onFailure(String msg);
    }
}
