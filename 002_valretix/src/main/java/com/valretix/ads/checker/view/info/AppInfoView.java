/*
 * Builds one TextView listing the app facts from an AppInfoBean plus the last config id, one fact
 * per line. Every setter that changes data calls refresh, which rebuilds the whole text, so the
 * view always matches the current bean and id. The style setters return this so calls can be
 * chained.
 */
package com.valretix.ads.checker.view.info;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valretix.ads.checker.bean.AppInfoBean;

/**
 * The panel's app facts: name, package, SDK version, channel, environment and the config id the
 * server last sent.
 */
public class AppInfoView {

    private final TextView mTextView;
    /**
     * Starts as an empty bean so the refresh in the constructor has something to read before any
     * bean is set.
     */
    private AppInfoBean mAppInfoBean = new AppInfoBean();
    private String mConfigId = "";

    public AppInfoView(Context context) {
        mTextView = new TextView(context);
        refresh();
    }

    public AppInfoView setTextSize(int textSize) {
        mTextView.setTextSize(textSize);
        return this;
    }

    public AppInfoView setTextColor(int textColor) {
        mTextView.setTextColor(textColor);
        return this;
    }

    public AppInfoView setAppInfoBean(AppInfoBean appInfoBean) {
        // A null bean is ignored and the previous one kept, but the text is still redrawn.
        if (appInfoBean != null) {
            mAppInfoBean = appInfoBean;
        }
        refresh();
        return this;
    }

    public AppInfoView setLayoutParams(ViewGroup.LayoutParams params) {
        mTextView.setLayoutParams(params);
        return this;
    }

    public void setConfigId(String configId) {
        mConfigId = configId;
        refresh();
    }

    public View getView() {
        return mTextView;
    }

    private void refresh() {
        mTextView.setText("应用名称：" + mAppInfoBean.getAppName()
                + "\n包名：" + mAppInfoBean.getPackageName()
                + "\nSDK版本：" + mAppInfoBean.getSdkVersion()
                + "\n渠道号：" + mAppInfoBean.getChannelId()
                + "\n环境：" + mAppInfoBean.getEnvironment()
                + "\n配置ID：" + mConfigId);
    }
}
