/*
 * Listens for connectivity-change broadcasts on the application context. It passes the action
 * string to the native, interstitial and video ad strategies, and to the DSP SDK instances held in
 * ClientProperties.sdkMap. register() creates and registers a single receiver, and unregister()
 * drops it. Registration requires ClientProperties.sApplicationContext to be set beforehand.
 */
package com.valretix.core.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.valretix.adx.AdxAdInterstitialSDK;
import com.valretix.adx.AdxAdNativeSDK;
import com.valretix.adx.AdxAdVideoSDK;
import com.valretix.common.utils.LogUtil;
import com.valretix.core.ClientProperties;
import com.valretix.core.strategy.InsertAdStrategy;
import com.valretix.core.strategy.NativeAdStrategy;
import com.valretix.core.strategy.VideoAdStrategy;

/**
 * <p>
 * Network receiver.
 * <p/>
 */
public class NetworkReceiver extends BroadcastReceiver {
    private static final String TAG = "ValretixAds_NetworkReceiver";

    /**
     * Holds the registered instance; null means not registered. register and unregister both check
     * this field before acting.
     */
    private static NetworkReceiver mReceiver;

    private NetworkReceiver() {
    }

    public static void register() {
        // A call while mReceiver is already set does nothing, so repeated calls do not add the
        // receiver again.
        if (null == mReceiver) {
            mReceiver = new NetworkReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            ClientProperties.sApplicationContext.registerReceiver(mReceiver, intentFilter);
        }
    }

    public static void unregister() {
        // Any exception from unregisterReceiver, such as the IllegalArgumentException Android
        // throws for a receiver that is not registered, is logged and swallowed. Because the field
        // is cleared only after that call succeeds, mReceiver stays set when the call throws.
        try {
            if (null != mReceiver) {
                ClientProperties.sApplicationContext.unregisterReceiver(mReceiver);
                mReceiver = null;
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "NetworkStateReceiver unregister failed.");
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (null != intent) {
            String action = intent.getAction();
            // A null intent or an empty action ends handling without notifying anything.
            if (TextUtils.isEmpty(action)) {
                LogUtil.w(TAG, "NetworkReceiver#onReceive: intent failed.");
                return;
            }
            // 侦测网络变化
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                LogUtil.w(TAG, "NetworkReceiver#onReceive: connectivity change.");
                // 通知各广告策略网络变化
                NativeAdStrategy.get().onMessageReceived(action);
                InsertAdStrategy.get().onMessageReceived(action);
                VideoAdStrategy.get().onMessageReceived(action);
                // 通知已加载的DSP广告SDK
                if (ClientProperties.sdkMap.size() > 0) {
                    if (ClientProperties.sdkMap.containsKey("dspvideo")) {
                        ((AdxAdVideoSDK) ClientProperties.sdkMap.get("dspvideo"))
                                .onMessageReceived(action);
                    }
                    if (ClientProperties.sdkMap.containsKey("dspinterstitial")) {
                        ((AdxAdInterstitialSDK) ClientProperties.sdkMap.get("dspinterstitial"))
                                .onMessageReceived(action);
                    }
                    // Native DSP SDKs are found by name. Each entry of nativeName that starts with
                    // "dspnative" is used directly as the key to fetch its SDK from sdkMap.
                    if (ClientProperties.nativeName.size() > 0) {
                        for (int i = 0; i < ClientProperties.nativeName.size(); i++) {
                            String biddingtype = ClientProperties.nativeName.get(i);
                            if (biddingtype.startsWith("dspnative")) {
                                ((AdxAdNativeSDK) ClientProperties.sdkMap.get(biddingtype)).onMessageReceived(action);
                            }
                        }
                    }
                }
            }
        }
    }
}
