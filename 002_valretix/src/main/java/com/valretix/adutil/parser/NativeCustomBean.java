/*
 * A mutable holder with public fields, all set by the constructor. It pairs a native ad with its
 * block id, the path of its HTML template and three more strings named time, score and action.
 */
package com.valretix.adutil.parser;

/**
 * A native ad with the HTML template that shows it as an interstitial.
 */
public class NativeCustomBean {

    public String ourBlockId;
    public NativeAdBean nativeAdBean;
    public String htmlPath;
    public String time;
    public String score;
    public String action;

    public NativeCustomBean(String ourBlockId, NativeAdBean nativeAdBean, String htmlPath, String time,
                            String score, String action) {
        this.ourBlockId = ourBlockId;
        this.nativeAdBean = nativeAdBean;
        this.htmlPath = htmlPath;
        this.time = time;
        this.score = score;
        this.action = action;
    }
}
