// Plain stand-in for the analytics SDK com.bytedance.applog (not served by any registry), written for this project from its callers.
package com.bytedance.applog;

/**
 * Settings for {@link AppLog#init}, kept as given.
 */
public class InitConfig {

    public final String appId;
    public final String channel;
    public int uriConfig;
    public String appName;
    public boolean enablePlay;

    public InitConfig(String appId, String channel) {
        this.appId = appId;
        this.channel = channel;
    }

    public void setUriConfig(int uriConfig) {
        this.uriConfig = uriConfig;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setEnablePlay(boolean enablePlay) {
        this.enablePlay = enablePlay;
    }
}
