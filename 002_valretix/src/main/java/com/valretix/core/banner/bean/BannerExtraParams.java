/*
 * Holds a banner refresh interval in milliseconds: a negative value set here falls back to 3000,
 * and reads never return less than 3000.
 */
package com.valretix.core.banner.bean;

public class BannerExtraParams {

    private static final int DEFAULT_INTERVAL = 3 * 1000; // 默认刷新间隔

    private int interval = DEFAULT_INTERVAL; // 刷新间隔

    public int getInterval() {
        return interval > DEFAULT_INTERVAL ? interval : DEFAULT_INTERVAL;
    }

    public BannerExtraParams setInterval(int interval) {
        this.interval = interval < 0 ? DEFAULT_INTERVAL : interval;
        return this;
    }
}
