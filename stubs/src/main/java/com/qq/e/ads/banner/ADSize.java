// Plain stand-in for the ad SDK com.qq.e (GDT; not served by any registry), written for this project from its callers.
package com.qq.e.ads.banner;

/**
 * The size of a banner: only the standard one.
 */
public final class ADSize {

    public static final ADSize BANNER = new ADSize();

    private ADSize() {
    }
}
