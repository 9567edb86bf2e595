/*
 * Shows a splash ad by rendering a local HTML template in a WebView that fills the caller's
 * container. showSplash finds index.html under the template directory and loads it. When page
 * progress first reaches 95 per navigation, the ad fields plus time, score and action are packed
 * into JSON and passed to the page's setData function, and then onAdsPresent fires. The page
 * reports close, click and skip back through a bridge object that forwards to the
 * SplashAdListener. The oneLoadProcessFinished flag is shared by the web client and the chrome
 * client: navigation clears it and injection sets it.
 */
package com.valretix.platform.splash;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.valretix.adutil.parser.NativeAdBean;
import com.valretix.common.utils.FileUtil;
import com.valretix.common.utils.LogUtil;
import com.valretix.listener.SplashAdListener;
import com.valretix.platform.nativead.NativeJavaScriptInterface;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashNativeView {
    private static final String TAG = "ValretixAds_SplashNativeView";
    /**
     * Name under which the bridge object is visible to page scripts, so the template calls its
     * methods as ValretixVideoNativeObject.onClick() and so on.
     */
    private static final String JS_INTERFACE_NAME = "ValretixVideoNativeObject";
    private WebView mWebView;
    private SplashAdListener mSplashAdListener;
    /**
     * False until progress reaches 95, then true so setData is injected at most once; each
     * intercepted navigation clears it so the next page gets its own injection.
     */
    private volatile boolean oneLoadProcessFinished;
    /**
     * Block id sent with every listener callback; taken from the ad bean at the start of
     * showSplash.
     */
    private String mOurBlockId = "";


    /**
     * The WebView is created and attached to contentView before the template is looked up. If no
     * index.html exists, onAdsFailure is called with 10009, nothing is loaded, and the blank white
     * WebView stays in the container.
     */
    public void showSplash(Activity activity, ViewGroup contentView, NativeAdBean nativeAdBean,
                           String templatePath, String time, String score, String action, SplashAdListener splashAdListener) {
        this.mOurBlockId = nativeAdBean.ourBlockId;
        mSplashAdListener = splashAdListener;
        setupWebView(activity, contentView, nativeAdBean, time, score, action);
        File htmlFile = findHtmlIndexFile(templatePath);
        if (null != htmlFile) {
            mWebView.loadUrl("file://" + htmlFile.getPath());
        } else {
            if (null != mSplashAdListener) {
                mSplashAdListener.onAdsFailure(mOurBlockId, 10009, "The local splash ad template file is damaged.");
            }
        }
    }

    /**
     * Walks the list returned by FileUtil.listFilesInDir (called with true) and returns the first
     * entry whose name equals "index.html" exactly, case included. It returns null when the list
     * is null, empty or has no such entry, which showSplash treats as a damaged template.
     */
    private File findHtmlIndexFile(String templatePath) {
        File htmlDirFile = new File(templatePath);
        List<File> fileList = FileUtil.listFilesInDir(htmlDirFile, true);
        File indexFile = null;
        if (null != fileList && fileList.size() >= 1) {
            for (int i = 0; i < fileList.size(); i++) {
                if ("index.html".equals(fileList.get(i).getName())) {
                    indexFile = fileList.get(i);
                    break;
                }
            }
        }
        return indexFile;
    }

    @NonNull
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView(Activity activity, ViewGroup contentView, NativeAdBean nativeAdBean, String time, String score, String action) {
        mWebView = new WebView(activity);
        mWebView.requestFocus();
        // 启用 JS，供 H5 模板调用
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSupportZoom(false);
        mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // 设置此属性，使html界面自适应屏幕
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        // 禁掉垂直滚动条
        mWebView.setVerticalScrollBarEnabled(false);
        // 禁掉水平滚动条
        mWebView.setHorizontalScrollBarEnabled(false);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // White is what shows in the container until the template paints its own content.
        mWebView.setBackgroundColor(Color.WHITE);
        // 为 mWebView 设置代理，以便自由化控制网页，而不是用默认的浏览器;
        // 相当于一个侦听器，当 mWebView 载入网页时会回调一系列的方法
        mWebView.setWebViewClient(new SimpleWebClient(nativeAdBean, time, score, action));
        mWebView.setWebChromeClient(new SimpleWebChromeClient(nativeAdBean, time, score, action));
        // Must run before loadUrl: an object added with addJavascriptInterface only becomes
        // visible to scripts from the next page load onward.
        addJavaScript();
        contentView.addView(mWebView, layoutParams);
    }

    @SuppressLint("AddJavascriptInterface")
    private void addJavaScript() {
        // Each forwarder reads mSplashAdListener at call time. After onDestroy nulls it, page
        // events are only logged.
        JavaScript javaScript = new JavaScript(new NativeJavaScriptInterface() {
            @Override
            public void onClose() {
                LogUtil.d(TAG, "onClose");
                if (null != mSplashAdListener) {
                    mSplashAdListener.onAdsDismissed(mOurBlockId, 0);
                }
            }

            @Override
            public void onClick() {
                LogUtil.d(TAG, "onClick");
                if (null != mSplashAdListener) {
                    mSplashAdListener.onAdsClick(mOurBlockId);
                }
            }

            @Override
            public void onSkip(long timeToEnd) {
                LogUtil.d(TAG, "onSkip:" + timeToEnd);
                if (null != mSplashAdListener) {
                    mSplashAdListener.onAdSkip(timeToEnd);
                }
            }
        });
        /**
         * 添加 Javascript 接口,供 H5 与客户端交互,接口名称在 H5 文件中调用
         */
        mWebView.addJavascriptInterface(javaScript, JS_INTERFACE_NAME);
    }

    @NonNull
    private JSONObject createNativeData(NativeAdBean nativeAdBean, String score, String time, String action) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("imageUrl", nativeAdBean.imageUrl);
        jsonObject.put("iconUrl", nativeAdBean.iconUrl);
        jsonObject.put("title", nativeAdBean.title);
        jsonObject.put("desc", nativeAdBean.desc);
        jsonObject.put("score", score);
        jsonObject.put("time", time);
        jsonObject.put("platform", nativeAdBean.platformName);
        jsonObject.put("action", action);
        jsonObject.put("ownIconUrl", nativeAdBean.icon);
        jsonObject.put("ownAppName", nativeAdBean.appName);
        jsonObject.put("ownAppDesc", nativeAdBean.appDesc);
        jsonObject.put("red", nativeAdBean.red);
        jsonObject.put("green", nativeAdBean.green);
        jsonObject.put("blue", nativeAdBean.blue);
        return jsonObject;
    }

    /**
     * Only drops the listener. The WebView and its bridge keep running, but page events and the
     * present callback no longer reach anyone.
     */
    public void onDestroy() {
        mSplashAdListener = null;
    }

    /**
     * Clears the injection flag whenever the page navigates through this client, so the new page
     * receives setData again. Returning the super result lets the WebView load the URL itself.
     */
    class SimpleWebClient extends WebViewClient {
        private NativeAdBean nativeAdBean;
        private String score;
        private String time;
        private String action;

        SimpleWebClient(NativeAdBean nativeAdBean, String time, String score, String action) {
            this.nativeAdBean = nativeAdBean;
            this.score = score;
            this.time = time;
            this.action = action;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            oneLoadProcessFinished = false;
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            oneLoadProcessFinished = false;
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }

    class SimpleWebChromeClient extends WebChromeClient {
        private NativeAdBean nativeAdBean;
        private String score;
        private String time;
        private String action;

        SimpleWebChromeClient(NativeAdBean nativeAdBean, String time, String score, String action) {
            this.nativeAdBean = nativeAdBean;
            this.score = score;
            this.time = time;
            this.action = action;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            LogUtil.i(TAG, "new progress : " + newProgress);
            // Example: progress 10, 60, 96, 100 fires once at 96, because the flag is set right
            // away and the 100 update is skipped. The threshold is 95, not 100, so the template's
            // setData must already be defined by the time the page is 95% loaded.
            if (!oneLoadProcessFinished) {
                if (newProgress >= 95) {
                    oneLoadProcessFinished = true;
                    // Posted to the view's thread so the script runs after this progress callback
                    // returns.
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject jsonObject = createNativeData(nativeAdBean, score, time, action);
                                LogUtil.v(TAG, "jsonObject: " + jsonObject.toString());
                                // The JSONObject's toString is a JSON object literal, so it can be
                                // passed straight in as a JS argument; evaluateJavascript runs it as
                                // written, where a javascript: URL would be percent-decoded first.
                                mWebView.evaluateJavascript("setData(" + jsonObject + ")", null);
                                // onAdsPresent follows the setData call in the same task. A
                                // JSONException skips both, so no present callback is sent for
                                // that page.
                                if (null != mSplashAdListener) {
                                    mSplashAdListener.onAdsPresent(mOurBlockId);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        }
    }

    public class JavaScript {

        private NativeJavaScriptInterface mNativeJavaScriptInterface;

        public JavaScript(NativeJavaScriptInterface nativeJavaScriptInterface) {
            this.mNativeJavaScriptInterface = nativeJavaScriptInterface;
        }

        @JavascriptInterface
        public void onClose() {
            if (null != mNativeJavaScriptInterface) {
                mNativeJavaScriptInterface.onClose();
            }
        }

        @JavascriptInterface
        public void onClick() {
            if (null != mNativeJavaScriptInterface) {
                mNativeJavaScriptInterface.onClick();
            }
        }

        @JavascriptInterface
        public void onSkip(long timeToEnd) {
            if (null != mNativeJavaScriptInterface) {
                mNativeJavaScriptInterface.onSkip(timeToEnd);
            }
        }
    }
}
