/*
 * Carries the parameters of a feed ad request into ValretixFeedAdHandler.loadAd: block id, count,
 * an internal ad type and the accepted image size in pixels. The constructor is package-private,
 * so code outside the package gets instances from Builder.build, which copies each builder field.
 * getAdType and setAdType are protected, so only this package or subclasses can reach them.
 */
package com.valretix.ads.api;

public class FeedAdParams {
    private String blockId;
    private int adCount = 1;
    private int adType;
    /**
     * The 720 by 480 defaults hold only for instances made directly with the constructor. Build
     * overwrites both with the builder's values, which are 0 when never set, and the count default
     * of 1 is replaced the same way.
     */
    private int imageAcceptedWidth = 720;
    private int imageAcceptedHeight = 480;

    FeedAdParams() {
    }

    public String getBlockId() {
        return blockId;
    }

    protected int getAdType() {
        return adType;
    }

    public int getAdCount() {
        return adCount;
    }

    public int getImageAcceptedWidth() {
        return imageAcceptedWidth;
    }

    public int getImageAcceptedHeight() {
        return imageAcceptedHeight;
    }

    public static class Builder {
        private String blockId;
        private int adType;
        /**
         * Starts at 0, unlike the field default of 1 in FeedAdParams, and build copies it as is.
         */
        private int adCount;
        private boolean allowAutoPlay;
        private int imageAcceptedWidth;
        private int imageAcceptedHeight;

        /**
         * 设置广告位
         * @param blockId
         * @return
         */
        public Builder setBlockId(String blockId) {
            this.blockId = blockId;
            return this;
        }

        /**
         * 设置广告类型
         * @param adType
         * @return
         */
        protected Builder setAdType(int adType) {
            this.adType = adType;
            return this;
        }

        /**
         * 设置请求数量
         * @param adCount
         * @return
         */
        public Builder setAdCount(int adCount) {
            this.adCount = adCount;
            return this;
        }


        /**
         * 高清大图宽度 可选
         *
         * @param imageAcceptedWidth
         * @return
         */
        public Builder setImageAcceptedWidth(int imageAcceptedWidth) {
            this.imageAcceptedWidth = imageAcceptedWidth;
            return this;
        }

        /**
         * 高清大图高度 可选
         *
         * @param imageAcceptedHeight
         * @return
         */
        public Builder setImageAcceptedHeight(int imageAcceptedHeight) {
            this.imageAcceptedHeight = imageAcceptedHeight;
            return this;
        }

        /**
         * 设置高清大图尺寸，单位像素（宽，高）
         * @param imageAcceptedWidth
         * @param imageAcceptedHeight
         * @return
         */
        public Builder setImageAcceptedSize(int imageAcceptedWidth, int imageAcceptedHeight) {
            // Sets both dimensions at once, the same as calling the two single setters; a later
            // single-setter call overrides only its own dimension.
            this.imageAcceptedWidth = imageAcceptedWidth;
            this.imageAcceptedHeight = imageAcceptedHeight;
            return this;
        }

        /**
         * No value is checked here; an empty block id is rejected by ValretixFeedAdHandler.loadAd
         * with code 4001.
         */
        public FeedAdParams build() {
            FeedAdParams params = new FeedAdParams();
            params.adType = adType;
            params.adCount = adCount;
            params.blockId = blockId;
            params.imageAcceptedWidth = imageAcceptedWidth;
            params.imageAcceptedHeight = imageAcceptedHeight;
            return params;
        }

    }
}
