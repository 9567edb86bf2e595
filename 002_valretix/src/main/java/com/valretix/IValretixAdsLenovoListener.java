/*
 * Extends the splash and video listener with one more start callback, keyed by block id.
 */
package com.valretix;

/**
 * <p>{@link IValretixAdsListener} that is also told when a Lenovo video starts.</p>
 */
public interface IValretixAdsLenovoListener extends IValretixAdsListener {
    void onLenovoStart(String ourBlockId);
}
