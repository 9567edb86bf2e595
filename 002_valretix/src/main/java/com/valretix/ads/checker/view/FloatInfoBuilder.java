/*
 * Gathers settings for the info panel through chained setters: the log strategy, app info, the
 * check input as a JSON object or string, size, colours and text size. build then creates the four
 * child views and passes itself to FloatValretixInfoView. That constructor reads the
 * package-private fields directly, so every setter must be called before build. Setters that take
 * a nullable Integer keep the current value when given null.
 */
package com.valretix.ads.checker.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.valretix.ads.checker.bean.AppInfoBean;
import com.valretix.ads.checker.logger.ILogStrategy;
import com.valretix.ads.checker.logger.LogInMem;
import com.valretix.ads.checker.view.info.AppInfoView;
import com.valretix.ads.checker.view.info.CacheView;
import com.valretix.ads.checker.view.info.CheckView;
import com.valretix.ads.checker.view.info.LogView;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * 由于涵盖较多的 view, 所以支持外部直接设置各种基于 {@link android.view.View} 的对象;
 * 
 */
@SuppressLint("LongLogTag")
public class FloatInfoBuilder
{
    private static final String TAG = "ValretixAds_FloatInfoBuilder";
    final private int DEFAULT_WIDTH = -1; // ViewGroup.LayoutParams.FILL_PARENT
    final private int DEFAULT_HEIGHT = -2; // ViewGroup.LayoutParams.WRAP_CONTENT
    final private int DEFAULT_FONT_SIZE = 14;
    final private int DEFAULT_FONT_COLOR = Color.BLACK;
    final private int DEFAULT_BACKGROUND_COLOR = Color.WHITE;
    final private String DEFAULT_TEXT = "";

    Context context;
    ILogStrategy logStrategyImpl;
    JSONObject jsonObject = null;
    CheckView checkView;
    LogView logView;
    CacheView cacheView;
    AppInfoView appInfoView;

    /**
     * Never null: setBlockIdsFromClients replaces null with an empty set.
     */
    Set<String> blockIdsFromClients = new HashSet<>();

    String jsonObjectString = null;
    AppInfoBean appInfoBean;

    /**
     * Sizes passed straight into the panel's WindowManager.LayoutParams, defaulting to full width
     * and content height.
     */
    int width = DEFAULT_WIDTH;
    int height = DEFAULT_HEIGHT;
    int backgroundColor = DEFAULT_BACKGROUND_COLOR;
    int textColor = DEFAULT_FONT_COLOR;
    int textSize = DEFAULT_FONT_SIZE;

    /**
     * create is the only way to construct a builder; the context is stored as given and later used
     * to create every child view.
     */
    private FloatInfoBuilder(Context context)
    {
        this.context = context;
    }

    public static FloatInfoBuilder create(@NonNull Context context)
    {
        return new FloatInfoBuilder(context);
    }

    /**
     *
     * @param strategy ILogStrategy implementation.
     * @return
     */
    public FloatInfoBuilder setLogStrategyImpl(ILogStrategy strategy) {
        this.logStrategyImpl = strategy;
        return this;
    }

    /**
     * appInfoBean may stay null; it is passed to AppInfoView as it is.
     */
    public FloatInfoBuilder setAppInfoBean(AppInfoBean appInfoBean) {
        this.appInfoBean = appInfoBean;
        return this;
    }
    public FloatInfoBuilder setBlockIdsFromClients(Set<String> blockIdsFromClients)
    {
        if (blockIdsFromClients == null)
        {
            blockIdsFromClients = new HashSet<>();
        }
        this.blockIdsFromClients = blockIdsFromClients;
        return this;
    }

    /**
     * Null leaves the default of -1 (match parent) in place; any other value, including other
     * negatives, is used as it is.
     */
    public FloatInfoBuilder setWidth(@Nullable Integer width)
    {
        if (width != null)
        {
            this.width = width;
        }
        return this;
    }

    public FloatInfoBuilder setHeight(@Nullable Integer height)
    {
        if (height != null)
        {
            this.height = height;
        }
        return this;
    }

    public FloatInfoBuilder setBackgroundColor(@Nullable Integer color)
    {
        if (color != null)
        {
            this.backgroundColor = color;
        }
        return this;
    }

    public FloatInfoBuilder setTextColor(@Nullable Integer color)
    {
        if (color != null)
        {
            this.textColor = color;
        }
        return this;
    }

    public FloatInfoBuilder setTextSize(@Nullable Integer size) {
        if (size != null) {
            this.textSize = size;
        }
        return this;
    }

    /**
     * @param jsonObjectString JSONObject 字符串
     * @return
     */
    public FloatInfoBuilder setJsonObjectString(@Nullable String jsonObjectString)
    {
        // Kept alongside jsonObject. When both are set, the check view uses jsonObject and ignores
        // this string.
        this.jsonObjectString = jsonObjectString;
        return this;
    }

    public FloatInfoBuilder setJsonObject(@Nullable JSONObject jsonObject)
    {
        this.jsonObject = jsonObject;
        return this;
    }

    /**
     * 创建各信息子视图，并以此构建 {@link FloatValretixInfoView}
     */
    public FloatValretixInfoView build()
    {
        // The default is stored back into the field, so a second build reuses the same LogInMem
        // instance.
        if (logStrategyImpl == null) {
            // 如果没有特别设置 LogStrategy,默认设置为缓存在内存中的 LogInMem
            this.logStrategyImpl = new LogInMem();
        }

        // All child views use the same text size and colour; build must be called on the main
        // thread because FloatValretixInfoView creates views.
        appInfoView = new AppInfoView(context).setTextSize(textSize).setTextColor(textColor).setAppInfoBean(appInfoBean);
        checkView = new CheckView(context).setTextSize(textSize).setTextColor(textColor);
        logView = new LogView(logStrategyImpl,context).setTextSize(textSize).setTextColor(textColor);
        cacheView = new CacheView(context).setTextSize(textSize).setTextColor(textColor);
        // Each call creates fresh child views and overwrites these fields; a panel built earlier
        // keeps its own views because its constructor copies them.
        return new FloatValretixInfoView(this);
    }
}
