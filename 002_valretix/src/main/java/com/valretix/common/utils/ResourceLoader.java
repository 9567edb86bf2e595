/*
 * Loads a key/value configuration once from an asset text file and serves it through a lazily
 * created singleton. The constructor reads ids_config.txt, or skynet_config.txt when the first
 * cannot be opened. It first reads the text as a JSON array of DES-encoded chunks and, if any step
 * of that fails, as a plain JSON object. Every top-level entry is stored as a string in mConfigs
 * for getConfig, and asset text is cached per file name.
 */
package com.valretix.common.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.valretix.common.security.Des;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public class ResourceLoader {

    private static ResourceLoader sLoader = null;

    /**
     * Zero-length array used only as the lock for creating the singleton.
     */
    private static final byte[] SYN = new byte[0];

    private HashMap<String, String> mConfigs = new HashMap<>();

    /**
     * Key text assembled by the static block below when the class loads, and passed to Des.decode
     * for every chunk of the encoded format.
     */
    private static StringBuilder sKey = new StringBuilder();

    private Context mAppContext = null;

    /**
     * Per-file cache of asset text; a failed read is stored as an empty string, so that asset is
     * not read again for the life of the loader.
     */
    private ConcurrentHashMap<String, String> mFileStrings = new ConcurrentHashMap<>();

    static {
        sKey.append("i");
        sKey.append("xd");
        sKey.delete(1, 2);
        sKey.append("re");
        sKey.append("am");
        sKey.append("s");
        sKey.append("ky");
        sKey.append(12 + (int)(Math.pow(2, 3)));
        sKey.append((int) (Math.log(1)));
        sKey.append((int)(Math.sqrt(81)));
        sKey.append("110");
    }

    private final static String TAG = "ValretixAds_ResourceLoader";

    /**
     * Only the first caller's context is used, through its application context, so the
     * configuration is loaded once and later contexts are ignored.
     */
    public static ResourceLoader getDefault(Context ctx) {
        if (sLoader == null) {
            synchronized (SYN) {
                if (sLoader == null) {
                    sLoader = new ResourceLoader(ctx.getApplicationContext());;
                }
            }
        }
        return sLoader;
    }


    private ResourceLoader(Context ctx) {
        mAppContext = ctx;
        initAdConfiguration();
    }

    private void initAdConfiguration() {
        AssetManager am = mAppContext.getAssets();
        String jsonStr = "";
        try {
            // Opening here only checks whether the asset exists: an IOException switches to the
            // other file, while the text itself comes from readFile.
            InputStream is = am.open("ids_config.txt");
            // 若未找到文件,则切换到skynet_config.txt中寻找
                jsonStr=readFile("ids_config.txt");
        } catch (IOException e) {
            LogUtil.d(TAG, "Failed to find the inner channel config file.");
            LogUtil.w(TAG, "load skynet_config");
            jsonStr=readFile("skynet_config.txt");
        }
        // An empty string means neither asset could be read, which leaves mConfigs empty so every
        // getConfig returns "".
        if (!jsonStr.equals("")) {
            try {
                JSONArray array = new JSONArray(jsonStr);
                StringBuilder builder = new StringBuilder();
                // Chunks are decoded one at a time and joined in array order before URL decoding,
                // so element order in the file decides the joined text.
                for (int i = 0, len = array.length(); i < len; i++) {
                    String temp = array.getString(i);
                    String codeStr = Des.decode(sKey.toString(), temp);
                    builder.append(codeStr);
                }

                String contentStr = URLDecoder.decode(builder.toString(), "UTF-8");

                JSONObject obj = new JSONObject(contentStr);
                Iterator iterator = obj.keys();
                String keyStr;
                HashMap<String, String> temp = mConfigs;
                while (iterator.hasNext()) {
                    keyStr = iterator.next().toString();
                    temp.put(keyStr, obj.getString(keyStr));
                }
            } catch (Exception e) {
                // Any failure in the encoded path falls back to reading the same raw text as an
                // unencoded JSON object. That covers text that is not an array, a chunk that fails
                // to decode, or joined text that is not a JSON object.
                try {
                    JSONObject obj = new JSONObject(jsonStr);
                    Iterator iterator = obj.keys();
                    String keyStr;
                    HashMap<String, String> temp = mConfigs;
                    while (iterator.hasNext()) {
                        keyStr = iterator.next().toString();
                        temp.put(keyStr, obj.getString(keyStr));
                    }

                } catch (JSONException e1) {
                    e1.printStackTrace();
                    // 若两次操作都失败,则意味着解析失败
                    LogUtil.w(TAG, "Failed to parse the inner channel config file.");
                }
            }
        }
    }

    /**
     * Missing keys come back as an empty string, never null, so callers test for "" rather than
     * null.
     */
    public String getConfig(String key) {
        String value = mConfigs.get(key);
        if (value == null) {
            return "";
        } else {
            return value;
        }
    }

    /**
     * 根据指定的文件名称读取文件内容
     *
     * @param fileName
     * @return
     */
    private String readFile(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return "";
        }
        String ret =  mFileStrings.get(fileName);
        if (ret != null) {
            return ret;
        }
        InputStream in = null;
        String result;
        AssetManager am;
        ByteArrayOutputStream baos = null;
        try {
            am = mAppContext.getAssets();
            in = am.open(fileName);
            byte[] buffer = new byte[1024];
            int length = in.read(buffer);
            baos = new ByteArrayOutputStream(1024);
            // read returns -1 at the end of the stream, which ends the loop; the 1024-byte buffer
            // is reused and only its filled part is copied on each pass.
            while (length > 0) {
                baos.write(buffer, 0, length);
                length = in.read(buffer);
            }
            result = baos.toString();
            mFileStrings.put(fileName, result);
            return result;
        } catch (IOException e) {
        } finally {
            if (null != in) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (null != baos) {
                try {
                    baos.close();
                } catch (IOException e) {
                }
            }
        }
        mFileStrings.put(fileName, "");
        return "";
    }
}
