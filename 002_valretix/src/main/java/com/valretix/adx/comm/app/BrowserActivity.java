/*
 * Shows an ad's target page in a WebView with a return button pinned to the bottom. onCreate reads
 * an AdData parcel from the launching intent and picks its AdInfo. It finishes at once unless the
 * intent, the data and the AdInfo's basic, extra and event tracking parts are all present. Only
 * then does it build the white layout and call initView. Pressing the return button finishes the
 * activity and sends a local broadcast with action action_jump_change.
 */
package com.valretix.adx.comm.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.valretix.adutil.parser.AdData;

public class BrowserActivity extends BasePluginActivity {

    /**
     * Intent extra key under which the parcelable AdData arrives;
     * UIPluginManager.startBrowserActivity writes it.
     */
    public static final String PARAM_AD_DATA = "bsa_param_ad_data";
    private RelativeLayout browserLayout;
    private WebView webView;
    private AdData adData;
    private AdData.AdInfo adInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent() == null) {
            finish();
            return;
        }

        adData = getIntent().getParcelableExtra(PARAM_AD_DATA);
        if (adData == null) {
            finish();
            return;
        }

        adInfo = adData.findAdData();
        // All four parts are checked, although initView only reads the basic info's target URL, so
        // an ad missing any of them never opens a page.
        if (adInfo == null || adInfo.getBasicInfo() == null || adInfo.getExtraInfo() == null || adInfo.getEventTraking() == null) {
            finish();
            return;
        }

        browserLayout = new RelativeLayout(getContext());
        browserLayout.setBackgroundColor(Color.WHITE);
        // The layout must be set before initView, which adds its children to browserLayout.
        setContentView(browserLayout);

        initView();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initView() {
        webView = new WebView(getContext());
        webView.requestFocus();
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Setting a WebViewClient keeps pages that the target page navigates to inside this
        // WebView instead of handing them to another app.
        webView.setWebViewClient(new WebViewClient());

        RelativeLayout.LayoutParams webViewLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        webViewLp.addRule(RelativeLayout.BELOW, android.R.id.edit);
        browserLayout.addView(webView, webViewLp);

        // The URL comes from the basic info that onCreate has already checked for null.
        webView.loadUrl(adInfo.getBasicInfo().getTargetUrl());

        Button returnButton = new Button(this);
        returnButton.setText("返回");
        returnButton.setId(android.R.id.button3);
        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish only schedules teardown, so the broadcast below is still sent.
                finish();

                Intent intent = new Intent("action_jump_change");
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            }
        });
        RelativeLayout.LayoutParams returnLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Bottom alignment keeps the button at the foot of the screen whatever height the page
        // content takes.
        returnLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        browserLayout.addView(returnButton, returnLp);
    }
}
