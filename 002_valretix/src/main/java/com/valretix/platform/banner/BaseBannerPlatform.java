/*
 * Holds the state every banner adapter shares: the third-party app key, block id and secret from
 * init(), the extra params, the one block id of ours it is bound to, and the last lifecycle
 * status. Subclasses implement load() and show() against a third-party SDK. They feed SDK
 * callbacks into refreshLifeCycle(), which records the status and forwards it to
 * PlatformStatusListener under our block id and getId(). They also call reportEvent(), which sends
 * a banner report tagged with the DSP name and version. The subclasses' show() methods read
 * getStatus() to decide whether an ad is ready.
 */
package com.valretix.platform.banner;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.ViewGroup;

import com.valretix.ads.api.AdSlot;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.common.utils.LogUtil;
import com.valretix.core.banner.bean.BannerExtraParams;
import com.valretix.platform.core.IPlatform;
import com.valretix.platform.core.IUIDestroy;
import com.valretix.platform.core.PlatformStatusListener;

public abstract class BaseBannerPlatform implements IPlatform, IUIDestroy {

    private static final String TAG = "ValretixAds_" + BaseBannerPlatform.class.getSimpleName();

    private AdSlot mLoadParams;
    private String mThirdAppKey;
    private String mThirdBlockId;
    private String mAppSecret;
    /**
     * Starts as an empty params object, so getExtraParams() has a value to read until
     * setExtraParams() replaces it.
     */
    private BannerExtraParams mExtraParams = new BannerExtraParams();
    /**
     * Stays empty until bind(); unbind() clears only the flag, so this keeps the last id until the
     * next bind() overwrites it.
     */
    private String mOurBlockId = "";
    private boolean isBind = false;
    private int mStatus;
    /**
     * Set last in init(), after the key and id fields are stored.
     */
    volatile boolean isInitialized = false;

    public void init(String appKey, String appSecret, String thirdBlockId) {
        mThirdAppKey = appKey;
        mThirdBlockId = thirdBlockId;
        mAppSecret = appSecret;
        LogUtil.i(TAG, "new " + this.getClass().getSimpleName() + " appKey=" + getThirdAppKey()
                + ", ThirdBlockId=" + getThirdBlockId());
        isInitialized = true;
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    public void setExtraParams(BannerExtraParams extraParams) {
        mExtraParams = extraParams;
    }

    public BannerExtraParams getExtraParams() {
        return mExtraParams;
    }

    public String getThirdAppKey() {
        return mThirdAppKey;
    }

    public String getThirdBlockId() {
        return mThirdBlockId;
    }

    public String getAppSecret() {
        return mAppSecret;
    }

    /**
     * get block bind by our sdk
     *
     * @return the block id that is defined by our sdk
     */
    public String getLockOurBlockId() {
        return mOurBlockId;
    }

    /**
     * generate unique id among all the thirdParty-Platform
     */
    public static String generateId(String appKey, String thirdBlockId) {
        return appKey + " " + thirdBlockId;
    }

    public boolean isBindByBlock(String blockId) {
        // A null blockId gives false, because equals is called on the stored id.
        return mOurBlockId.equals(blockId);
    }

    public boolean isNoBind() {
        return !isBind;
    }

    /**
     * The first binding wins: while bound, later calls keep the current id and only log.
     * Synchronized with unbind() so the flag and the id change together.
     */
    public synchronized void bind(String ourBlockId) {
        if (isBind) {
            LogUtil.i(TAG, getClass().getName() + " have already been bind by " + mOurBlockId);
            return;
        }
        mOurBlockId = ourBlockId;
        isBind = true;
    }

    public synchronized void unbind() {
        isBind = false;
    }

    @Override
    public String getId() {
        return generateId(mThirdAppKey, mThirdBlockId);
    }

    public void setLoadParams(AdSlot loadParams) {
        mLoadParams = loadParams;
    }

    public abstract void load(@NonNull Activity activity);

    public abstract void show(@NonNull ViewGroup contains, @NonNull Activity activity);

    public abstract String getDspName();

    public abstract String getDspVersion();

    public int getStatus() {
        return mStatus;
    }

    @Override
    public void onDestroy() {

    }

    void refreshLifeCycle(int status) {
        refreshLifeCycle(status, null);
    }

    void refreshLifeCycle(int status, String errorMsg) {
        // The status is stored before notifying, so later getStatus() calls, including the
        // subclasses' show() checks, see it. A null errorMsg picks the overload without a message.
        mStatus = status;
        if (errorMsg == null) {
            PlatformStatusListener.get().notifyStatus(getLockOurBlockId(), getId(), mStatus);
        } else {
            PlatformStatusListener.get().notifyStatus(getLockOurBlockId(), getId(), mStatus, errorMsg);
        }
    }

    void reportEvent(String eventType) {
        // A null DSP name or version is sent as an empty string.
        String dspName = (getDspName() == null) ? "" : getDspName();
        String dspVersion = (getDspVersion() == null) ? "" : getDspVersion();
        ReportHelper.Builder builder = new ReportHelper.Builder()
                .setEventType(eventType)
                .setDspId(dspName)
                .setDspVersion(dspVersion)
                .setBlockId(getLockOurBlockId());
        ReportHelper.getInstance().reportBanner(builder);
    }

    /**
     * Does not touch mStatus, so a click leaves the load or display status as it was.
     */
    void reportClick() {
        //this event is special(no record), notify listener directly
        PlatformStatusListener.get().notifyStatus(getLockOurBlockId(), getId(), PlatformStatusListener.CLICK);
    }
}
