// Plain stand-in for the ad SDK com.baidu.mobads / com.baidu.mobad (Baidu; not served by any registry), written for this project from its callers.
package com.baidu.mobad.feeds;

/**
 * What a {@link BaiduNative} request asks for: the image size in px.
 */
public class RequestParameters {

    final int width;
    final int height;

    private RequestParameters(Builder builder) {
        this.width = builder.width;
        this.height = builder.height;
    }

    /** Builds the parameters; a side not given is 640 x 320. */
    public static class Builder {
        private int width = 640;
        private int height = 320;
        private int downloadAppConfirmPolicy;

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        /**
         * Kept but never read here; in the Baidu SDK it decides when a download asks the user to
         * confirm.
         */
        public Builder downloadAppConfirmPolicy(int policy) {
            this.downloadAppConfirmPolicy = policy;
            return this;
        }

        public RequestParameters build() {
            return new RequestParameters(this);
        }
    }
}
