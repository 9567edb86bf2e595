/*
 * Reads and writes strings and booleans in the private "zj_settings" preferences file. The file is
 * opened through NativeUtils.context on every call, so registerActivity must have run first.
 */
package fun.brariza.sdk;

import android.content.Context;
import android.content.SharedPreferences;

/*
 * @Description 偏好设置存储工具类
 */
public class PrefUtils {

    public static void saveString(String key, String value) {
        SharedPreferences.Editor editor = NativeUtils.context.getSharedPreferences("zj_settings", Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        // commit writes synchronously, so the value is stored by the time this method returns.
        editor.commit();
    }

    public static String getString(String key, String defaultValue) {
        SharedPreferences settings = NativeUtils.context.getSharedPreferences("zj_settings", Context.MODE_PRIVATE);
        // Returns defaultValue when the key is absent.
        return settings.getString(key, defaultValue);
    }

    public static void saveBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = NativeUtils.context.getSharedPreferences("zj_settings", Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        SharedPreferences settings = NativeUtils.context.getSharedPreferences("zj_settings", Context.MODE_PRIVATE);
        return settings.getBoolean(key, defaultValue);
    }
}
