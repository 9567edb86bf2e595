/*
 * Wraps one parsed AdData as the public NativeAdData. The getters read the selected ad's basic and
 * extra info and fall back to empty strings, an empty list or -1 when parsing left them null.
 * bindAdToView checks the data and a visible, attached container, reports a show, and routes
 * clicks on the container and the given views to one click path: report, jump via JumpHelper,
 * notify the listener. Every listener callback is posted to the UI thread.
 */
package com.valretix.adx.comm.plugins.nativead;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.valretix.adutil.network.AdxReportHelper;
import com.valretix.adutil.parser.AdData;
import com.valretix.adx.api.nativead.NativeAdData;
import com.valretix.adx.api.nativead.NativeAdInteractionListener;
import com.valretix.adx.utils.JumpHelper;
import com.valretix.adx.utils.JumpListener;
import com.valretix.core.ClientProperties;
import com.valretix.core.ErrorConstants;
import com.valretix.core.helper.MainThreadScheduler;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 原生广告数据接口的实现
 */
class NativeAdDataImpl implements NativeAdData {

    /**
     * Set by bindAdToView and read only when the posted runnables run, so callbacks go to the most
     * recently bound listener.
     */
    private NativeAdInteractionListener mInteractionListener;
    /**
     * 广告数据
     */
    private AdData mRealAdData;
    private AdData.AdInfo mRealAdInfo;
    private AdData.ExtraInfo mAdExtraInfo;
    private AdData.BasicInfo mAdBaseInfo;

    /**
     * 广而告之Logo
     */
    private Bitmap mAdLogo;

    /**
     * A null adData, or no ad from findAdData, leaves every info field null and the getters return
     * their fallbacks. The badge bitmap comes from app assets through ClientProperties'
     * application context; any failure, including an unset context, is caught and leaves mAdLogo
     * null.
     */
    public NativeAdDataImpl(AdData adData) {
        this.mRealAdData = adData;
        if (null != this.mRealAdData) {
            this.mRealAdInfo = mRealAdData.findAdData();
            if (null != this.mRealAdInfo) {
                this.mAdBaseInfo = mRealAdInfo.getBasicInfo();
                this.mAdExtraInfo = mRealAdInfo.getExtraInfo();

                try {
                    AssetManager assetManager = ClientProperties.sApplicationContext.getAssets();
                    InputStream inputStream = assetManager.open("adx_ad_logo.png");
                    this.mAdLogo = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public List<String> getImageUrlList() {
        if (null == mAdExtraInfo) {
            return Collections.emptyList();
        }
        // Returns the empty list only when extra info is missing; otherwise it returns whatever
        // getImgUrls gives, which may be null.
        return mAdExtraInfo.getImgUrls();
    }

    @Override
    public String getImageUrl() {
        // Returns the first image URL, or "" when there is no extra info or the list is null or
        // empty; ExpressNativeView rejects "" as invalid data.
        if (null == mAdExtraInfo
                || null == mAdExtraInfo.getImgUrls()
                || mAdExtraInfo.getImgUrls().size() == 0) {
            return "";
        }
        return mAdExtraInfo.getImgUrls().get(0);
    }

    @Override
    public String getIconUrl() {
        if (null == mAdBaseInfo) {
            return "";
        }
        // Returns "" only when basic info is missing; otherwise it passes through whatever
        // getIconUrl returns.
        return mAdBaseInfo.getIconUrl();
    }

    @Override
    public String getTitle() {
        if (null == mAdBaseInfo) {
            return "";
        }
        return mAdBaseInfo.getAdName();
    }

    @Override
    public String getDescription() {
        if (null == mAdBaseInfo) {
            return "";
        }
        return mAdBaseInfo.getAdDesc();
    }

    @Override
    public String getActionText() {
        if (null == mAdExtraInfo) {
            return "";
        }
        return mAdExtraInfo.getActionText();
    }

    @Override
    public Bitmap getAdLogo() {
        return mAdLogo;
    }

    /**
     * Parses the sub type string: "12" gives 12, while null, "", "-3" or "1a" give -1 because
     * isDigitsOnly rejects any non-digit. A digit string beyond int range makes Integer.valueOf
     * throw.
     */
    @Override
    public int getAdType() {
        if (null != mAdExtraInfo
                && !TextUtils.isEmpty(mAdExtraInfo.getAdSubType())
                && TextUtils.isDigitsOnly(mAdExtraInfo.getAdSubType())) {
            return Integer.valueOf(mAdExtraInfo.getAdSubType());
        }
        return -1;
    }

    @Override
    public void bindAdToView(ViewGroup container, List<View> genericViews, List<View> creativeViews, NativeAdInteractionListener listener) {
        // Stored before the checks so the error callbacks below reach this listener.
        this.mInteractionListener = listener;

        // Any missing piece of parsed data fails with code -1 before the container is examined.
        if (null == mRealAdData
                || null == mRealAdInfo
                || null == mAdBaseInfo
                || null == mAdExtraInfo) {
            dispatchErrorEvent(-1, "Unknown error! Ad data is invalided.");
            return;
        }

        // The container must exist, be VISIBLE (INVISIBLE and GONE both fail) and already have a
        // parent.
        if (null == container
                || container.getVisibility() != View.VISIBLE
                || null == container.getParent()) {
            dispatchErrorEvent(ErrorConstants.ERROR_CODE_INVALID_AD_CONTAINER, ErrorConstants.ERROR_MSG_INVALID_AD_CONTAINER);
            return;
        }

        // 执行显示事件
        dispatchShowEvent();

        // The show event has already been reported by this point. The container itself is always
        // clickable and comes first; genericViews is optional.
        List<View> adClickableViews = new ArrayList<>();
        adClickableViews.add(container);
        if (null != genericViews) {
            adClickableViews.addAll(genericViews);
        }

        GenericViewClickListener genericViewClickListener = new GenericViewClickListener();
        // Every view gets the same listener instance, replacing any click listener it had before.
        for (View view : adClickableViews) {
            view.setOnClickListener(genericViewClickListener);
        }

        // Creative views are wired last, so a view that is also in genericViews ends up with the
        // creative listener; both listeners lead to dispatchClickEvent.
        if (null != creativeViews && creativeViews.size() > 0) {
            // 监听创意组件
            CreativeViewClickListener creativeViewClickListener = new CreativeViewClickListener();
            for (View view : creativeViews) {
                view.setOnClickListener(creativeViewClickListener);
            }
        }
    }

    /**
     * 执行错误事件
     */
    private void dispatchErrorEvent(final int errorCode, final String errorMessage) {
        // Posted rather than called directly, so the error reaches the listener on the UI thread
        // even when bindAdToView runs elsewhere.
        MainThreadScheduler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != mInteractionListener) {
                    mInteractionListener.onAdError(errorCode, errorMessage);
                }
            }
        });
    }

    /**
     * 执行显示事件
     */
    private void dispatchShowEvent() {
        // The report with tag "05" and the block id is sent before onAdShow is posted, and it
        // repeats on every successful bindAdToView call.
        AdxReportHelper.report(mRealAdInfo, mRealAdData.getBlockId(), "05");
        MainThreadScheduler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != mInteractionListener) {
                    mInteractionListener.onAdShow();
                }
            }
        });
    }

    /**
     * 执行点击事件
     */
    private void dispatchClickEvent(View v, boolean byCreative) {
        // Every click, generic or creative, reports with tag "06", starts the jump using the
        // clicked view's context, then posts onAdClick.
        AdxReportHelper.report(mRealAdInfo, mRealAdData.getBlockId(), "06");
        // 跳转链接
        JumpHelper.getInstance().jump(
                v.getContext(),
                mRealAdData,
                mRealAdData.getBlockId(),
                new JumpListener() {
                    @Override
                    public void onBrowserClose() {
                        // 这个回调链接关闭广告，不需要做任何处理
                    }
                }
        );

        MainThreadScheduler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != mInteractionListener) {
                    mInteractionListener.onAdClick();
                }
            }
        });
    }


    /**
     * 通用点击监听
     */
    private class GenericViewClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            dispatchClickEvent(v, false);
        }
    }

    /**
     * 创意点击监听
     */
    private class CreativeViewClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            dispatchClickEvent(v, true);
        }
    }

}
