// Plain stand-in for the ad SDK com.qq.e (GDT; not served by any registry), written for this project from its callers.
package com.qq.e.ads.cfg;

/**
 * Whether an app download asks first; the stand-in downloads nothing.
 */
public enum DownAPPConfirmPolicy {
    Default
}
