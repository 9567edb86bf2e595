/*
 * Shared base for splash ad platforms: it holds the keys, block id and price level stored by init,
 * plus the skip view and container that subclasses in this package read before loading or showing,
 * and leaves loading, showing, status and lifecycle to each subclass.
 */
package com.valretix.platform.splash;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.valretix.core.bean.AggregationConfigParser;
import com.valretix.listener.SplashAdListener;
import com.valretix.platform.core.IPlatform;

public abstract class BaseSplashPlatform implements IPlatform, SplashPlatformInterface {

    protected String appKey;
    protected String appSecret;
    protected String thirdPartyBlockId;
    protected int platformPriceLevel;
    /**
     * Volatile so that a true written by init is seen by other threads reading this flag.
     */
    volatile boolean isInitialized = false;
    AggregationConfigParser.BlockConfig mBlockConfig;
    View mSkipView;
    ViewGroup mAdContainer;

    public void init(String appKey, String appSecret, String thirdPartyBlockId, int priceLevel){
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.thirdPartyBlockId = thirdPartyBlockId;
        this.platformPriceLevel = priceLevel;
        this.isInitialized = true;
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    public void setSkipView(View skipView){
        this.mSkipView = skipView;
    }

    public void setAdContainer(ViewGroup adContainer){
        this.mAdContainer = adContainer;
    }

    @Override
    public abstract void preload(Activity activity, String appKey, String appSecret, String thirdPartyBlockId, String ourBlockId, SplashAdListener splashAdListener);

    @Override
    public abstract void show(ViewGroup container, String thirdPartyBlockId, String ourBlockId);

    @Override
    public abstract int getStatusCode(String ourBlockId);

    @Override
    public abstract void onPause();

    @Override
    public abstract void onResume();

    @Override
    public abstract void onDestroy();

    @Override
    public abstract boolean isSDKIncluded();

    /**
     * Does nothing by default; subclasses that send report events override it.
     */
    public void reportCloseSplashAd(){}

    @Override
    public String getId(){
        // The id is this instance's hash code as text, so it identifies the object rather than the
        // block or the platform.
        return hashCode() + "";
    }
}
