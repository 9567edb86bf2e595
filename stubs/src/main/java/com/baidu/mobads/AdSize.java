// Plain stand-in for the ad SDK com.baidu.mobads / com.baidu.mobad (Baidu; not served by any registry), written for this project from its callers.
package com.baidu.mobads;

/**
 * The kind of an {@link AdView}.
 */
public enum AdSize {
    Banner
}
