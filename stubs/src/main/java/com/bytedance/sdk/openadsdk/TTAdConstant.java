// Plain stand-in for the ad SDK com.bytedance.sdk.openadsdk (not served by any registry), written for this project from its callers.
package com.bytedance.sdk.openadsdk;

/**
 * Constants the callers read. The interaction types match the numbers the platform code
 * hard-codes (2/3 open a page, 4 downloads, 5 dials); orientation 1 is portrait.
 */
public final class TTAdConstant {

    public static final int VERTICAL = 1;

    public static final int INTERACTION_TYPE_BROWSER = 2;
    public static final int INTERACTION_TYPE_LANDING_PAGE = 3;
    public static final int INTERACTION_TYPE_DOWNLOAD = 4;
    public static final int INTERACTION_TYPE_DIAL = 5;

    private TTAdConstant() {
    }

    /** Where in the app a rewarded video is shown. */
    public enum RitScenes {
        CUSTOMIZE_SCENES
    }
}
