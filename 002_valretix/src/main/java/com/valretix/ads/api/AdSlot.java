/*
 * Holds the request parameters for one native ad load: block id, requested count, an optional
 * pixel size, a template view size and a pattern type. Values can only be set through the nested
 * Builder. Its build copies each field into a new instance, so later builder calls do not change a
 * slot that was already built. ADSize pairs a width and a height, where -1 marks full width and -2
 * marks automatic height.
 */
package com.valretix.ads.api;

public class AdSlot {
    //广告位id
    private String blockId;
    //个性化模板广告的宽高
    private float expressViewAcceptedWidth;
    private float expressViewAcceptedHeight;
    //请求广告数量
    private int adCount;
    private ADSize adSize;
    //用来区别普通信息流和信息流视频样式
    private int adPatternType;

    /**
     * Private, so Builder.build is the only way to create a slot.
     */
    private AdSlot() {
    }

    /**
     * 封装需要传递的广告位id
     * @return 广告id
     */
    public String getBlockId() {
        return blockId;
    }

    /**
     * 封装需要传递的广告样式id
     * @return 广告样式id
     */
    public int getAdPatternType() {
        return adPatternType;
    }

    /**
     * 封装需要传递的广告数量
     * @return 广告数量
     */
    public int getAdCount() {
        return adCount;
    }

    /**
     * 封装需要传递的广告宽和高
     * @return 广告宽和高
     */
    public ADSize getAdSize() {
        return adSize;
    }


    /**
     * 封装需要传递的广告宽度
     * @return 广告宽度
     */
    public float getExpressViewAcceptedWidth(){
        return expressViewAcceptedWidth;
    }

    /**
     * 封装需要传递的广告高度
     * @return 广告高度
     */
    public float getExpressViewAcceptedHeight(){return expressViewAcceptedHeight;}

    public static class ADSize{
        public static final int FULL_WIDTH = -1;
        public static final int AUTO_HEIGHT = -2;
        private int width;
        private int height;

        public ADSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getHeight() {
            return height;
        }

        public int getWidth(){ return width; }

    }

    public static class Builder{
        private String blockId;
        //个性化模板广告的宽高
        private float expressViewAcceptedWidth;
        private float expressViewAcceptedHeight;
        /**
         * A builder whose count is never set requests 1 ad; setAdCount stores any int without a
         * check.
         */
        private int adCount = 1;
        /**
         * Stays null unless setADSize is called, so getAdSize on the built slot can return null.
         */
        private ADSize adSize = null;
        private int adPatternType;

        public Builder setBlockId(String blockId) {
            this.blockId = blockId;
            return this;
        }

        public Builder setAdCount(int adCount) {
            this.adCount = adCount;
            return this;
        }

        public Builder setADSize(ADSize adSize){
            this.adSize = adSize;
            if (this.adSize == null) {
                // Passing null falls back to a default size rather than clearing it:
                // setADSize(null) gives width -1 (full width) and height -2 (automatic height).
                this.adSize = new ADSize(ADSize.FULL_WIDTH,ADSize.AUTO_HEIGHT);
            }
            return this;
        }

        public Builder setExpressViewAcceptedSize(float expressViewAcceptedWidth, float expressViewAcceptedHeight){
            this.expressViewAcceptedWidth = expressViewAcceptedWidth;
            this.expressViewAcceptedHeight = expressViewAcceptedHeight;
            return this;
        }

        public Builder setAdPatternType(int adPatternType){
            this.adPatternType = adPatternType;
            return this;
        }

        /**
         * Each call returns a fresh slot, so one builder can produce several slots with settings
         * changed between calls.
         */
        public AdSlot build(){
            AdSlot adSlot = new AdSlot();
            adSlot.blockId = this.blockId;
            adSlot.adPatternType = this.adPatternType;
            adSlot.adCount = this.adCount;
            adSlot.adSize = this.adSize;
            adSlot.expressViewAcceptedWidth = this.expressViewAcceptedWidth;
            adSlot.expressViewAcceptedHeight = this.expressViewAcceptedHeight;
            return adSlot;
        }
    }

}
