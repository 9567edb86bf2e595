/*
 * Loads resources for the host app: resource ids looked up by name and type in the app's own
 * package, and images decoded from files in its assets folder. Both image loaders return null when
 * the asset cannot be opened or BitmapFactory cannot decode it, and they print the exception
 * instead of throwing.
 */
package com.valretix.common.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.InputStream;

public class ResourceUtil {

    private final static String TAG = "ValretixAds_ResourceUtil";

    /**
     * 返回一个指定id类型的id值
     * @param context
     * @param name
     * @param type
     * @return
     */
    public static int getResourceId(Context context, String name, String type) {
        // getIdentifier returns 0 when no resource of that name and type exists, so callers must
        // treat 0 as not found.
        return context.getApplicationContext().getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static Drawable getDrawableResource(Context context, String fileName) {
        AssetManager am;
        Bitmap temp;
        BitmapDrawable drawable = null;
        am = context.getAssets();
        InputStream inputStream;
        try {
            inputStream = am.open(fileName);
            temp = BitmapFactory.decodeStream(inputStream);
            // decodeStream yields null for data it cannot decode, which leaves drawable null and
            // leads to the warning below.
            if (null != temp) {
                drawable = new BitmapDrawable(context.getResources(), temp);
            }
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (null == drawable) {
            LogUtil.w(TAG, "Failed to drawable the picture resource");
            return null;
        }
        return drawable;
    }

    public static Bitmap getBitmapResource(Context context, String fileName) {
        AssetManager am;
        Bitmap temp = null;
        am = context.getAssets();
        InputStream inputStream;
        try {
            inputStream = am.open(fileName);
            temp = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return temp;
    }

}
