// Plain stand-in for the ad SDK com.bytedance.sdk.openadsdk (not served by any registry), written for this project from its callers.
package com.bytedance.sdk.openadsdk;

/**
 * One ad request: what the caller asks for, kept as given.
 */
public class AdSlot {

    /** Native ad type: banner. */
    public static final int TYPE_BANNER = 1;
    /** Native ad type: interstitial. */
    public static final int TYPE_INTERACTION_AD = 2;

    final String codeId;
    final boolean supportDeepLink;
    final int adCount;
    final float expressWidthDp;
    final float expressHeightDp;
    final int imageWidth;
    final int imageHeight;
    final String rewardName;
    final int rewardAmount;
    final String userId;
    final int orientation;
    final String mediaExtra;
    final int nativeAdType;

    private AdSlot(Builder b) {
        codeId = b.codeId;
        supportDeepLink = b.supportDeepLink;
        adCount = b.adCount;
        expressWidthDp = b.expressWidthDp;
        expressHeightDp = b.expressHeightDp;
        imageWidth = b.imageWidth;
        imageHeight = b.imageHeight;
        rewardName = b.rewardName;
        rewardAmount = b.rewardAmount;
        userId = b.userId;
        orientation = b.orientation;
        mediaExtra = b.mediaExtra;
        nativeAdType = b.nativeAdType;
    }

    /** How many ads a load delivers: the asked count, at least 1. */
    int deliverCount() {
        return Math.max(1, adCount);
    }

    /** Collects the request; every setter returns this builder. */
    public static class Builder {
        private String codeId;
        private boolean supportDeepLink;
        private int adCount = 1;
        private float expressWidthDp;
        private float expressHeightDp;
        private int imageWidth;
        private int imageHeight;
        private String rewardName;
        private int rewardAmount;
        private String userId;
        private int orientation;
        private String mediaExtra;
        private int nativeAdType;

        public Builder setCodeId(String codeId) {
            this.codeId = codeId;
            return this;
        }

        public Builder setSupportDeepLink(boolean support) {
            this.supportDeepLink = support;
            return this;
        }

        public Builder setAdCount(int adCount) {
            this.adCount = adCount;
            return this;
        }

        /** Size of a template ad view, in dp. */
        public Builder setExpressViewAcceptedSize(float widthDp, float heightDp) {
            this.expressWidthDp = widthDp;
            this.expressHeightDp = heightDp;
            return this;
        }

        /** Size of the ad images, in px. */
        public Builder setImageAcceptedSize(int width, int height) {
            this.imageWidth = width;
            this.imageHeight = height;
            return this;
        }

        public Builder setRewardName(String rewardName) {
            this.rewardName = rewardName;
            return this;
        }

        public Builder setRewardAmount(int rewardAmount) {
            this.rewardAmount = rewardAmount;
            return this;
        }

        public Builder setUserID(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder setOrientation(int orientation) {
            this.orientation = orientation;
            return this;
        }

        public Builder setMediaExtra(String mediaExtra) {
            this.mediaExtra = mediaExtra;
            return this;
        }

        public Builder setNativeAdType(int nativeAdType) {
            this.nativeAdType = nativeAdType;
            return this;
        }

        public AdSlot build() {
            return new AdSlot(this);
        }
    }
}
