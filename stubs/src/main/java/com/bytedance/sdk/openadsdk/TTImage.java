// Plain stand-in for the ad SDK com.bytedance.sdk.openadsdk (not served by any registry), written for this project from its callers.
package com.bytedance.sdk.openadsdk;

/**
 * One ad image: a local file URL and its size.
 */
public class TTImage {

    private final String url;
    private final int width;
    private final int height;

    TTImage(String url, int width, int height) {
        this.url = url;
        this.width = width;
        this.height = height;
    }

    public String getImageUrl() {
        return url;
    }

    public int getWidth() {
        return width;
    }

    /** True when the file could be written. */
    public boolean isValid() {
        return url != null && !url.isEmpty() && width > 0 && height > 0;
    }
}
