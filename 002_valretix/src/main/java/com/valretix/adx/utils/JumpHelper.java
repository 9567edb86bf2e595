/*
 * Sends the user from an ad to its destination, using the first AdInfo in the given AdData. Both
 * jump() overloads first check that the data chain exists and the target URL is non-empty. They
 * open the deep link when one is set and its package is installed. Otherwise they branch on the
 * jump type: system browser, app market with a web store fallback, APK download through
 * ApkDownloadService, or an in-app browser. The Context overload hands the in-app browser to
 * UIPluginManager. The Activity overload lays a WebView over the window and broadcasts
 * ACTION_JUMP_CHANGE when its back button closes it.
 */
package com.valretix.adx.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.valretix.adutil.download.ApkDownloadService;
import com.valretix.adutil.network.AdxReportHelper;
import com.valretix.adutil.parser.AdData;
import com.valretix.adx.comm.managers.UIPluginManager;
import com.valretix.common.utils.ContextUtil;
import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.ToastUtil;

public class JumpHelper {

    private static final String TAG = "ValretixAds_JumpHelper";

    /**
     * Created lazily by getInstance(). The class has no instance fields, so every caller shares
     * one stateless object.
     */
    private static JumpHelper sInstance;
    /**
     * Sent only when the in-app WebView's back button removes the browser layout. It goes through
     * LocalBroadcastManager, so receivers must register there rather than with the system.
     */
    public static final String ACTION_JUMP_CHANGE = "action_jump_change";

    /**
     * 应用宝安装方式
     */
    private static final int JUMP_TYPE_SLIENT_DOWNLOAD = 0;
    /**
     * 应用市场打开
     */
    private static final int JUMP_TYPE_APP_STORE = 1;
    /**
     * 使用外部浏览器打开
     */
    private static final int JUMP_TYPE_SYSTEM_BROWSER = 2;
    /**
     * 使用自定义浏览器打开
     */
    public static final int JUMP_TYPE_DIY_BROWSER = 3;

    /**
     * Handled exactly like JUMP_TYPE_SLIENT_DOWNLOAD: both cases start the APK download flow.
     */
    private static final int JUMP_TYPE_NOTIFICATION = 7;

    private JumpHelper() {

    }

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists. The inner
     * check stops two threads that both saw null from each creating an instance.
     */
    public static JumpHelper getInstance() {
        if (null == sInstance) {
            synchronized (JumpHelper.class) {
                if (null == sInstance) {
                    sInstance = new JumpHelper();
                }
            }
        }
        return sInstance;
    }

    /**
     * Only the first AdInfo is used. The guard tests for null only, so an empty list makes get(0)
     * throw IndexOutOfBoundsException instead of returning early.
     */
    public void jump(Context context, AdData adData, String adType, JumpListener listener) {
        if (null == context || null == adData || null == adData.getAdInfos() || null == adData.getAdInfos().get(0) || null == adData.getAdInfos().get(0).getBasicInfo()) {
            return;
        }
        AdData.AdInfo adInfo = adData.getAdInfos().get(0);
        AdData.BasicInfo basicInfo = adData.getAdInfos().get(0).getBasicInfo();
        String deeplink = basicInfo.getDeepLink();
        String targetUrl = basicInfo.getTargetUrl();
        // With no target URL nothing is opened or reported, even if a usable deep link exists.
        if (TextUtils.isEmpty(targetUrl)) {
            LogUtil.d(TAG, "Failed to download or open browser: target url is empty.");
            return;
        }
        //安装状态判断
        if (!TextUtils.isEmpty(deeplink) && ContextUtil.isApplicationInstalled(context, basicInfo.getPackageName())) {
            LogUtil.d(TAG, "deepLinkUri-->" + deeplink);
            try {
                Intent browserIntent = new Intent();
                browserIntent.setAction(Intent.ACTION_VIEW);
                browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                browserIntent.setData(Uri.parse(deeplink));
                context.startActivity(browserIntent);
            } catch (Exception e) {
                // If no activity handles the deep link, the error is logged and the call ends
                // without opening anything.
                e.printStackTrace();
                //TODO 直接使用targetUrl跳转
                LogUtil.e(TAG, "not found support this protocol:" + deeplink);
            }
        } else if (!TextUtils.isEmpty(targetUrl)) {
            // Every branch except the download cases sends an AdxReportHelper report with its own
            // code string before opening. An unknown jump type does nothing.
            switch (basicInfo.getJumpType()) {
                case JUMP_TYPE_SYSTEM_BROWSER:
                    // The report is sent before startActivity, so it counts even when no browser
                    // can be started.
                    AdxReportHelper.report(adInfo, adType, "10");
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    try {
                        intent.setData(Uri.parse(targetUrl));
                        // ACTION_VIEW lets the system pick a browser. FLAG_ACTIVITY_NEW_TASK is
                        // required because this context may not be an Activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case JUMP_TYPE_APP_STORE:
                    AdxReportHelper.report(adInfo, adType, "12");
                    Intent intentY = new Intent();
                    intentY.setAction(Intent.ACTION_VIEW);
                    intentY.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        String marketTargetUrl = "market://details?id=" + targetUrl;
                        LogUtil.d(TAG, "jump to application market： " + marketTargetUrl);
                        intentY.setData(Uri.parse(marketTargetUrl));
                        context.startActivity(intentY);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        // With no market app installed, the same intent retries with the Play
                        // Store web page. This second startActivity is outside the try, so if
                        // nothing handles it either, the exception reaches the caller.
                        intentY.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + targetUrl));
                        context.startActivity(intentY);
                    }
                    break;
                case JUMP_TYPE_SLIENT_DOWNLOAD:
                case JUMP_TYPE_NOTIFICATION:
                    // With a Context argument this resolves to the Context overload, which catches
                    // a failed dialog show.
                    startDownloadApk(context, adData);
                    break;
                case JUMP_TYPE_DIY_BROWSER:
                    AdxReportHelper.report(adInfo, adType, "11");
                    // The whole AdData is passed on, and the browser screen is left to
                    // UIPluginManager; the listener is not involved.
                    UIPluginManager.startBrowserActivity(context, adData);
                    break;
                default:
                    break;
            }
        } else {
            LogUtil.w(TAG, "Unknown error: ad jump error!");
        }
    }

    /**
     * Same checks and branches as the Context overload. The custom-browser case differs: it
     * overlays a WebView on this activity and calls listener.onBrowserClose() when that WebView is
     * closed.
     */
    public void jump(Activity activity, AdData adData, String adType, JumpListener listener) {
        if (null == activity || null == adData || null == adData.getAdInfos() || null == adData.getAdInfos().get(0) || null == adData.getAdInfos().get(0).getBasicInfo()) {
            return;
        }
        AdData.AdInfo adInfo = adData.getAdInfos().get(0);
        AdData.BasicInfo basicInfo = adData.getAdInfos().get(0).getBasicInfo();
        String deeplink = basicInfo.getDeepLink();
        String targetUrl = basicInfo.getTargetUrl();
        if (TextUtils.isEmpty(targetUrl)) {
            LogUtil.d(TAG, "Failed to download or open browser: target url is empty.");
            return;
        }
        //安装状态判断
        if (!TextUtils.isEmpty(deeplink) && ContextUtil.isApplicationInstalled(activity, basicInfo.getPackageName())) {
            LogUtil.d(TAG, "deepLinkUri-->" + deeplink);
            try {
                Intent browserIntent = new Intent();
                browserIntent.setAction(Intent.ACTION_VIEW);
                browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                browserIntent.setData(Uri.parse(deeplink));
                activity.startActivity(browserIntent);
            } catch (Exception e) {
                e.printStackTrace();
                //TODO 直接使用targetUrl跳转
                LogUtil.e(TAG, "not found support this protocol:" + deeplink);
            }
        } else if (!TextUtils.isEmpty(targetUrl)) {
            switch (basicInfo.getJumpType()) {
                case JUMP_TYPE_SYSTEM_BROWSER:
                    AdxReportHelper.report(adInfo, adType, "10");
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    try {
                        intent.setData(Uri.parse(targetUrl));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case JUMP_TYPE_APP_STORE:
                    AdxReportHelper.report(adInfo, adType, "12");
                    Intent intentY = new Intent();
                    intentY.setAction(Intent.ACTION_VIEW);
                    intentY.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        String marketTargetUrl = "market://details?id=" + targetUrl;
                        LogUtil.d(TAG, "jump to application market： " + marketTargetUrl);
                        intentY.setData(Uri.parse(marketTargetUrl));
                        activity.startActivity(intentY);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        intentY.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + targetUrl));
                        activity.startActivity(intentY);
                    }
                    break;
                case JUMP_TYPE_SLIENT_DOWNLOAD:
                case JUMP_TYPE_NOTIFICATION:
                    // An Activity argument selects the Activity overload, which builds its dialog
                    // on this activity.
                    startDownloadApk(activity, adData);
                    break;
                case JUMP_TYPE_DIY_BROWSER:
                    AdxReportHelper.report(adInfo, adType, "11");
                    // The overlay is attached to the decor view, so it covers the activity's whole
                    // layout.
                    ViewGroup contentView = getContentView(activity);
                    initWebView(activity, contentView, adInfo, listener);
                    break;
                default:
                    break;
            }
        } else {
            LogUtil.w(TAG, "Unknown error: ad jump error!");
        }
    }

    /**
     * 使用webview打开指定url
     *
     * @param activity
     * @param contentView
     * @param adInfo
     * @param jumpListener
     */
    private void initWebView(final Activity activity, final ViewGroup
            contentView, final AdData.AdInfo adInfo, final JumpListener jumpListener) {
        // View work is posted with runOnUiThread, so jump() may be called off the UI thread. On
        // the UI thread the runnable runs at once. The views are built with the application
        // context, not the activity.
        final Context appContext = activity.getApplicationContext();
        final RelativeLayout browserLayout = new RelativeLayout(appContext);
        activity.runOnUiThread(new Runnable() {
            @Override
            @SuppressLint("SetJavaScriptEnabled")
            public void run() {
                //布局参数设置
                browserLayout.setBackgroundColor(Color.WHITE);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                // The decor view lays out children as a FrameLayout, so these MATCH_PARENT params
                // make the white layout fill the window.
                contentView.addView(browserLayout, params);
                //实例化一个webview作为浏览器显示
                WebView webView = new WebView(appContext);
                webView.requestFocus();
                //支持网页缩放
                webView.getSettings().setSupportZoom(true);
                //网页自适应
                webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
                webView.getSettings().setLoadWithOverviewMode(true);
                webView.getSettings().setUseWideViewPort(true);
                //支持js
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setDomStorageEnabled(true);
                // A plain WebViewClient keeps link navigation inside this WebView instead of
                // handing URLs to an external browser.
                webView.setWebViewClient(new WebViewClient());
                RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // No child of browserLayout has the id android.R.id.edit, so RelativeLayout
                // ignores this rule and the WebView starts at the top.
                param.addRule(RelativeLayout.BELOW, android.R.id.edit);
                browserLayout.addView(webView, param);
                //加载网页
                webView.loadUrl(adInfo.getBasicInfo().getTargetUrl());
                //返回按钮
                Button backButton = new Button(appContext);
                backButton.setText("返回");
                backButton.setId(android.R.id.button3);
                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removing browserLayout takes the WebView and the button off screen
                        // together. Then the local broadcast is sent, and then the listener is
                        // called, in that order.
                        contentView.removeView(browserLayout);
                        Intent intent = new Intent(ACTION_JUMP_CHANGE);
                        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
                        if (null != jumpListener) {
                            jumpListener.onBrowserClose();
                        }
                    }
                });
                RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // Full-width and pinned to the bottom. Because it is added after the WebView, it
                // is drawn on top of the WebView's lower edge.
                buttonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                browserLayout.addView(backButton, buttonParams);
            }
        });
    }

    /**
     * 开启服务开始下载
     *
     * @param activity
     * @param adData
     */
    private void startDownloadApk(final Activity activity, final AdData adData) {
        // The network type picks the path. 1 starts ApkDownloadService at once with the AdData as
        // the "extra_ad_data" extra. 0 first asks in a confirmation dialog whose confirm button
        // starts the same service. Any other value shows a "network error" toast and downloads
        // nothing.
        final Context appContext = activity.getApplicationContext();
        if (1 == ContextUtil.getNetworkTypeInt(appContext)) {
            //连接Service
            Intent intent = new Intent(appContext, ApkDownloadService.class);
            intent.putExtra("extra_ad_data", adData);
            appContext.startService(intent);
        } else if (0 == ContextUtil.getNetworkTypeInt(appContext)) {
            //连接Service
            final AlertDialog alertDialog = new AlertDialog.Builder(activity)
                    .setTitle("警告")
                    .setMessage("当前网络环境为移动网络，下载需要消耗流量，是否继续下载？")
                    .setCancelable(false)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Intent intent = new Intent(appContext, ApkDownloadService.class);
                            intent.putExtra("extra_ad_data", adData);
                            appContext.startService(intent);
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Declining only closes the dialog: no download starts and no callback
                            // is made.
                            dialog.dismiss();
                        }
                    })
                    .create();
            // Together with setCancelable(false), neither the back key nor a tap outside closes
            // the dialog, so only the two buttons can end it.
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
        } else {
            ToastUtil.makeShortToast(appContext, "network error");
        }
    }

    /**
     * 开启服务开始下载
     *
     * @param context
     * @param adData
     */
    private void startDownloadApk(final Context context, final AdData adData) {
        // The dialog is built on the given context. A context without an Activity window cannot
        // show it, and then the download is not started.
        final Context appContext = context.getApplicationContext();
        // Same three-way branch on the network type as the Activity overload. Only the context the
        // dialog is built on and the handling of a failed show differ.
        if (1 == ContextUtil.getNetworkTypeInt(appContext)) {
            //连接Service
            Intent intent = new Intent(appContext, ApkDownloadService.class);
            intent.putExtra("extra_ad_data", adData);
            appContext.startService(intent);
        } else if (0 == ContextUtil.getNetworkTypeInt(appContext)) {
            //连接Service
            final AlertDialog alertDialog = new AlertDialog.Builder(context)
                    .setTitle("警告")
                    .setMessage("当前网络环境为移动网络，下载需要消耗流量，是否继续下载？")
                    .setCancelable(false)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Intent intent = new Intent(appContext, ApkDownloadService.class);
                            intent.putExtra("extra_ad_data", adData);
                            appContext.startService(intent);
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();
            alertDialog.setCanceledOnTouchOutside(false);
            try {
                alertDialog.show();
            } catch (WindowManager.BadTokenException e) {
                LogUtil.w(TAG, "Cannot show download confirmation without an Activity context.");
            }
        } else {
            ToastUtil.makeShortToast(appContext, "network error");
        }
    }

    /**
     * Get Activity contentView
     *
     * @param activity current
     * @return contentView
     */
    private ViewGroup getContentView(Activity activity) {
        // Returns the window's decor view, the root above the layout given to setContentView.
        // Views added to it are drawn over everything the activity shows.
        return  ((ViewGroup) activity.getWindow().getDecorView());
    }
}
