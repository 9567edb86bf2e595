/*
 * Keeps one text line per key and redraws the whole TextView after each update. Platform states
 * are keyed by "name[id]", so a new state for the same platform replaces its line. Config errors
 * are keyed by their message, so a repeated message overwrites its line rather than adding one.
 */
package com.valretix.ads.checker.view.info;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.valretix.ads.checker.bean.CacheBean;
import com.valretix.ads.checker.bean.ConfigErrorBean;
import com.valretix.ads.checker.bean.ICacheBean;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The platforms' cache states, one line per platform with its latest state, and the config
 * errors, one line each.
 */
public class CacheView {

    private final TextView mTextView;
    /**
     * A LinkedHashMap keeps each key at its first position; replacing a value does not move its
     * line to the end.
     */
    private final Map<String, String> mLines = new LinkedHashMap<>();

    public CacheView(Context context) {
        mTextView = new TextView(context);
    }

    public CacheView setTextSize(int textSize) {
        mTextView.setTextSize(textSize);
        return this;
    }

    public CacheView setTextColor(int textColor) {
        mTextView.setTextColor(textColor);
        return this;
    }

    public void refreshPlatformStatus(CacheBean cacheBean) {
        String platform = cacheBean.getThirdName() + "[" + cacheBean.getThirdId() + "]";
        mLines.put(platform, line(platform, cacheBean));
        refresh();
    }

    public void reportConfigError(ConfigErrorBean configErrorBean) {
        mLines.put(configErrorBean.getMsg(), line("配置", configErrorBean));
        refresh();
    }

    public View getView() {
        return mTextView;
    }

    private static String line(String title, ICacheBean bean) {
        // A status S with message M gives "title：S，M"; an empty or null message drops the comma
        // part and leaves "title：S".
        return title + "：" + bean.getStatus() + (TextUtils.isEmpty(bean.getMsg()) ? "" : "，" + bean.getMsg());
    }

    private void refresh() {
        mTextView.setText(TextUtils.join("\n", mLines.values()));
    }
}
