/*
 * Every read and write goes to the in-memory map first and the file second. get falls back to disk
 * on a memory miss and keeps what it loads, put writes to both, and remove deletes from both.
 * Expiry is checked only in get, so an expired entry stays in memory and on disk until someone
 * reads it. Public access is synchronized on the single instance, so the check-then-act steps in
 * get and put do not interleave. Values that are not Serializable live in memory only and are lost
 * when the process ends.
 */
package com.valretix.core.cache;

import android.content.Context;

import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.Utils;
import com.valretix.core.ClientProperties;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * Key-value cache in memory and on disk (one file per key under the app's cache folder). An entry
 * put with a lifetime in seconds is dropped once that time has passed; show counts live until the
 * end of the day.
 * </p>
 */
public final class CacheManager {

    private static final String TAG = "ValretixAds_CacheManager";
    private static final String CACHE_DIR = "valretix_cache";

    /**
     * Holds every entry read or written in this process, including those loaded from disk; entries
     * leave it only through remove.
     */
    private final Map<String, Entry> mMemoryCache = new HashMap<>();

    private CacheManager() {
    }

    /**
     * Holder idiom: the instance is built on the first call to get(), and JVM class initialization
     * runs that construction once even when several threads call at the same moment.
     */
    private static final class Inner {
        static final CacheManager INSTANCE = new CacheManager();
    }

    public static CacheManager get() {
        return Inner.INSTANCE;
    }

    /**
     * The unit kept in memory and written to disk, so the expiry time travels with the value.
     */
    private static class Entry implements Serializable {
        private static final long serialVersionUID = 1L;

        final Object value;
        /**
         * Expiry time in ms; 0 for none.
         */
        final long expireAt;

        Entry(Object value, long expireAt) {
            this.value = value;
            this.expireAt = expireAt;
        }

        /**
         * An entry with expireAt 0 never expires; any other entry expires strictly after that
         * instant.
         */
        boolean isExpired() {
            return expireAt > 0 && System.currentTimeMillis() > expireAt;
        }
    }

    /**
     * Returns null when the key is unknown or its entry has expired.
     */
    public synchronized Object get(String key) {
        // Checks memory first. On a miss it reads the file and keeps the result in memory, so
        // later gets skip the disk.
        Entry entry = mMemoryCache.get(key);
        if (null == entry) {
            entry = readFromDisk(key);
            if (null != entry) {
                mMemoryCache.put(key, entry);
            }
        }
        // An expired entry is deleted from memory and disk before null is returned.
        if (null != entry && entry.isExpired()) {
            remove(key);
            return null;
        }
        return null == entry ? null : entry.value;
    }

    /**
     * Keeps the value until it is replaced.
     */
    public void put(String key, Object value) {
        put(key, value, 0);
    }

    /**
     * @param saveTimeSecond lifetime in seconds; 0 or less keeps the value until it is replaced.
     *                       A null value removes the key.
     */
    public synchronized void put(String key, Object value, int saveTimeSecond) {
        if (null == value) {
            remove(key);
            return;
        }
        // Example: 3600 seconds at time T gives expireAt T + 3,600,000 ms. The 1000L makes the
        // product a long, so large second counts do not overflow int.
        long expireAt = saveTimeSecond > 0 ? System.currentTimeMillis() + saveTimeSecond * 1000L : 0;
        put(key, new Entry(value, expireAt));
    }

    public int getBlockShowNum(String blockId) {
        return getShowNum("block_show_" + blockId);
    }

    /**
     * Counts are stored under keys with the block_show_ prefix, so block id 42 uses block_show_42.
     */
    public void saveBlockShowNum(String blockId, int showNum) {
        saveShowNum("block_show_" + blockId, showNum);
    }

    /**
     * @param type  ad type, such as "splash"
     * @param prior whether the count is for the platform's prior or general entry
     */
    public int getPlatformShowNum(String type, String platformName, boolean prior) {
        return getShowNum(getPlatformShowKey(type, platformName, prior));
    }

    public void savePlatformShowNum(String type, String platformName, boolean prior, int showNum) {
        saveShowNum(getPlatformShowKey(type, platformName, prior), showNum);
    }

    /**
     * Example: type splash, platform GDT and prior true give platform_show_splash_GDT_prior. The
     * general entry has no suffix, so the two counts are kept separately.
     */
    private static String getPlatformShowKey(String type, String platformName, boolean prior) {
        return "platform_show_" + type + "_" + platformName + (prior ? "_prior" : "");
    }

    private synchronized int getShowNum(String key) {
        Object value = get(key);
        // A missing, expired or non-Integer value counts as 0.
        return value instanceof Integer ? (Integer) value : 0;
    }

    /**
     * Counts are per day: each entry expires at the next midnight.
     */
    private synchronized void saveShowNum(String key, int showNum) {
        // Example: at 15:30 the time fields are reset to 00:00:00.000 of the same day and one day
        // is added, which gives the coming midnight in the device's time zone. A count saved at
        // 23:59 therefore expires one minute later.
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        midnight.add(Calendar.DAY_OF_MONTH, 1);
        put(key, new Entry(showNum, midnight.getTimeInMillis()));
    }

    /**
     * Updates the map even when the file cannot be written, so after a failed write the value is
     * usable in this process only. A successful write replaces any earlier file for the key.
     */
    private void put(String key, Entry entry) {
        mMemoryCache.put(key, entry);
        File file = getCacheFile(key);
        // Skips the disk when there is no context or the value cannot be serialized. Entry itself
        // is Serializable, but writeObject would fail on a value that is not.
        if (null == file || !(entry.value instanceof Serializable)) {
            return;
        }
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(new FileOutputStream(file));
            out.writeObject(entry);
        } catch (Exception e) {
            LogUtil.w(TAG, "Failed to write cache " + key + ": " + e);
        } finally {
            close(out);
        }
    }

    /**
     * Deletes the file only if it exists; a failed delete is just logged.
     */
    private void remove(String key) {
        mMemoryCache.remove(key);
        File file = getCacheFile(key);
        if (null != file && file.exists() && !file.delete()) {
            LogUtil.w(TAG, "Failed to delete cache " + key);
        }
    }

    /**
     * Any read failure, such as a corrupt file, an incompatible class or an object that is not an
     * Entry, is logged and treated as a miss.
     */
    private Entry readFromDisk(String key) {
        File file = getCacheFile(key);
        if (null == file || !file.isFile()) {
            return null;
        }
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(file));
            return (Entry) in.readObject();
        } catch (Exception e) {
            LogUtil.w(TAG, "Failed to read cache " + key + ": " + e);
            return null;
        } finally {
            close(in);
        }
    }

    /**
     * Null before the SDK has a context; the cache is then kept in memory only.
     */
    private File getCacheFile(String key) {
        Context context = ClientProperties.sApplicationContext;
        if (null == context) {
            return null;
        }
        // Files sit under the app's cache directory, which the system may clear, so entries on
        // disk can disappear between runs.
        File dir = new File(context.getCacheDir(), CACHE_DIR);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        // Each key maps to one file named by the key's hash rather than the raw key.
        return new File(dir, Utils.md5(key));
    }

    /**
     * Close failures are ignored, since the data has already been written or read by then.
     */
    private static void close(Closeable closeable) {
        if (null != closeable) {
            try {
                closeable.close();
            } catch (Exception e) {
                // ignore
            }
        }
    }
}
