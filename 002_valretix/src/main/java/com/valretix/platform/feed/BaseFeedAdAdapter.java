/*
 * Base for feed ad adapters of individual networks. `init` stores the network name and
 * credentials, derives a numeric level from the name through `PlatformGroupName`, and then sets
 * the initialised flag. Subclasses supply loading, view registration, release, timeout and status
 * logic. `postTask` runs work on the main thread, and `isVisibleToUser` tells whether a view
 * currently shows on screen.
 */
package com.valretix.platform.feed;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.valretix.ads.api.FeedAdInteractionListener;
import com.valretix.ads.api.FeedAdLoadListener;
import com.valretix.core.bean.AdRequest;
import com.valretix.platform.core.IPlatform;
import com.valretix.platform.core.PlatformGroupName;

import java.util.List;

public abstract class BaseFeedAdAdapter implements IPlatform {


    /**
     * Bound to the main looper when the adapter is constructed, so posted runnables run on the UI
     * thread whatever thread posts them.
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper());

    String mSolicitedPlatformName;
    String mRealPlatformName;
    String mThirdPartyAppKey;
    String mThirdPartyAppSecret;
    String mThirdPartyBlockId;
    int mPlatformLevel;

    /**
     * Written last in `init`. Under the Java memory model, a thread that reads true here also sees
     * the fields assigned before it.
     */
    volatile boolean isInitialized;//是否已经init完成

    //记录当前矩形
    private Rect mItemViewRect;

    public void init(String currentPlatformName,String appKey, String appSecret, String blockId) {
        mSolicitedPlatformName = currentPlatformName;
        mThirdPartyAppKey = appKey;
        mThirdPartyAppSecret = appSecret;
        mThirdPartyBlockId = blockId;
        // For example, "Unity3" gives level 3 and "Inmobi_CY" gives level 0. A null or empty name
        // also gives level 0.
        mPlatformLevel = new PlatformGroupName(mSolicitedPlatformName).getLevel();
        isInitialized = true;
    }

    public void postTask(Runnable runnable) {
        // A zero delay still posts the runnable, so it runs on a later pass of the main loop,
        // never inline in the caller.
        postTask(runnable, 0);
    }

    public void postTask(Runnable runnable, long delay) {
        mMainHandler.postDelayed(runnable, delay);
    }

    /**
     * 返回该平台是否支持多个广告位
     *
     * @return 默认支持多广告位
     */
    protected boolean isSupportMultiInstance() {
        // Subclasses override this to return false when their network allows only one ad slot.
        return true;
    }

    @Override
    public String getId() {
        // For example, name "Vungle", key "k" and block "b" give "Vungle:k:b". Before `init`,
        // string concatenation turns each null field into "null".
        return mSolicitedPlatformName + ":" + mThirdPartyAppKey + ":" + mThirdPartyBlockId;
    }

    /**
     * 判断给定的View是否在可视区域内，即：展示在用户面前
     *
     * @param view
     * @return 当View为空、不可见或者可视宽度为0的情况下，返回false
     */
    public boolean isVisibleToUser(View view) {
        if (view != null && view.getVisibility() == View.VISIBLE) {
            // A fresh `Rect` is filled on each call. `getLocalVisibleRect` writes the visible part
            // of the view in the view's own coordinates.
            mItemViewRect = new Rect();
            boolean onScreen = view.getLocalVisibleRect(mItemViewRect);
            // The call returns false when no part of the view is on screen, even if the rect keeps
            // its full width.
            return onScreen && mItemViewRect.width() > 0;//可视区域宽度大于0即认为可见
        }
        return false;
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    /**
     * 预加载
     */
    public abstract void preload(Context context, AdRequest adRequest, FeedAdLoadListener feedAdLoadListener);

    /**
     * 释放当前广告位生成的广告的相关资源
     *
     * @param ad 即将要释放的广告对象
     */
    public abstract void release(Object ad);

    /**
     * 判断广告从开始请求到该接口被调用的时间间隔是否超时
     *
     * @return
     */
    public abstract boolean isTimeout();

    /**
     * 获取该平台的状态码
     */
    public abstract int getStatusCode();

    /**
     * 注册View事件，在该事件内进行所有View的相关事件操作，例如：注册点击事件
     *
     * @param adContainer    广告容器
     * @param clickContainer 点击作用区域
     * @param clickViews     所有可点击的View
     * @param creativeViews  创意区域的View
     * @param ad             广告对象
     * @param listener       交互监听器，通过回调的方式将交互事件回调给用户
     */
    public abstract void registerViewForInteraction(ViewGroup adContainer, ViewGroup clickContainer, List<View> clickViews, List<View> creativeViews, Object ad, FeedAdInteractionListener listener);
}
