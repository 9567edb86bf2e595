package com.valretix.ads.api;

import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Ad sources are told apart by TYPE_MTG_FEED_AD (0) and TYPE_TT_FEED_AD (1).
 */
public interface ValretixFeedAd {

    int TYPE_MTG_FEED_AD = 0;
    int TYPE_TT_FEED_AD = 1;

    /**
     * 获取广告标题
     *
     * @return
     */
    String getTitle();

    /**
     * 获取广告描述
     *
     * @return
     */
    String getDescription();

    /**
     * 获取广告icon图
     *
     * @return
     */
    String getIconUrl();

    /**
     * 获取原图地址
     *
     * @return
     */
    String getImageUrl();


    /**
     * 按钮文字如“立即下载”，“立即购买”等引导性的文字
     *
     * @return
     */
    String getActionText();

    /**
     * 获取广告分数
     *
     * @return
     */
    double getRating();

    /**
     * 绑定需要展示广告的View
     *
     * @param container        包含SDK para的操作View
     * @param adcontainer      设置广告的容器
     * @param clickViewList    多个可点击View的列表
     * @param creativeViewList 多个可创建View的列表(点击跳转到详情页)
     * @param listener         广告展示监听器
     */
    void registerView(ViewGroup container,ViewGroup adcontainer, List<View> clickViewList, List<View> creativeViewList, FeedAdInteractionListener listener);

    /**
     * 释放原生广告的资源，务必在Activity退出前或者，广告不再展示后调用
     */
    void release();

}
