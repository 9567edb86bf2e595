/*
 * Tracks impressions per key for the current day. getShowLimit serves a cached ShowLimit, loads it
 * from preferences on first use, and zeroes it when its stored day start is not today's.
 * updateShowLimit increments through that same path and writes the JSON back. syncShowLimit
 * replaces the cached copy with the stored one. Every public method locks the class, which guards
 * the shared map.
 */
package com.valretix.core.helper;

import android.text.TextUtils;

import com.valretix.adutil.parser.ShowLimit;
import com.valretix.common.utils.PrefUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * Today's impressions per key (a block id, or a type, platform name and "priorit" joined),
 * kept in memory and in the SDK's preferences. A record from an earlier day counts as 0.
 * </p>
 */
public final class ShowLimitHelper {

    private static final String KEY_PREFIX = "show_limit_";

    /**
     * This cache uses the same keys as the preference entries, minus the prefix. Nothing here ever
     * removes an entry.
     */
    private static final Map<String, ShowLimit> sShowLimits = new HashMap<>();

    private ShowLimitHelper() {
    }

    /**
     * Never null: a key with no record for today gets a fresh one with 0 impressions.
     */
    public static synchronized ShowLimit getShowLimit(String key) {
        ShowLimit showLimit = sShowLimits.get(key);
        if (null == showLimit) {
            showLimit = load(key);
            sShowLimits.put(key, showLimit);
        }
        // Example: a record stamped with yesterday's midnight fails this equality, so its count is
        // reset to 0 before it is returned.
        long today = getTodayZeroPoint();
        if (showLimit.getDayZeroPoint() != today) {
            showLimit.setDayZeroPoint(today);
            showLimit.setImpression(0);
        }
        return showLimit;
    }

    /**
     * Counts one impression for today.
     */
    public static synchronized void updateShowLimit(String key) {
        ShowLimit showLimit = getShowLimit(key);
        showLimit.setImpression(showLimit.getImpression() + 1);
        // Only this method writes to preferences. A day reset made in getShowLimit therefore
        // reaches storage only with the next impression.
        PrefUtil.putString(KEY_PREFIX + key, showLimit.encode(null).toString());
    }

    /**
     * Reads the stored record into memory.
     */
    public static synchronized void syncShowLimit(String key) {
        // This overwrites the cached entry even when one exists, then calls getShowLimit so the
        // day reset applies to the fresh copy as well.
        sShowLimits.put(key, load(key));
        getShowLimit(key);
    }

    private static ShowLimit load(String key) {
        String stored = PrefUtil.getString(KEY_PREFIX + key);
        // An absent or empty string, or JSON that fails to parse, falls through to a new record
        // that carries the key and today's start with a zero count.
        if (!TextUtils.isEmpty(stored)) {
            try {
                return new ShowLimit(new JSONObject(stored));
            } catch (JSONException e) {
                // a broken record counts as none
            }
        }
        ShowLimit showLimit = new ShowLimit();
        showLimit.setBlockId(key);
        showLimit.setDayZeroPoint(getTodayZeroPoint());
        return showLimit;
    }

    /**
     * Returns local midnight of the current day in epoch milliseconds, using the default time zone
     * that Calendar.getInstance picks.
     */
    private static long getTodayZeroPoint() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
