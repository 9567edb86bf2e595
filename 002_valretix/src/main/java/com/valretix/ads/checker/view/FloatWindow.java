/*
 * Provides a builder that collects a float view and an activity filter. On build it checks the
 * context and the view, then hands itself to LifecycleManager.
 */
package com.valretix.ads.checker.view;

import android.app.Application;
import android.content.Context;
import android.support.annotation.Nullable;
import android.util.Log;

/**
 * A factory of builders.
 */
public class FloatWindow {

    private FloatWindow() {
    }
    /*
    * 创建实例、设置属性、设置依赖，等到 {@code FloatWindow.Builder} 执行 build 操作
    * 之后，才将 builder 交给 LifecycleManager 持有。
    *
    * */
    public static Builder create(Context context) {
        // Any non-Application context is replaced by its application context, so the builder never
        // holds an Activity; context must not be null.
        if (!(context instanceof Application)) {
            context = context.getApplicationContext();
        }

        return new Builder(context);
    }

    public static class Builder {
        Context application;
        IFloatView floatView;
        // Activities used as a filter, together with isShow.
        Class[] activities;

        boolean isShow;

        Builder(Context context) {
            this.application = context;
        }

        public Builder setView(IFloatView view) {
            this.floatView = view;
            return this;
        }

        /**
         * Passing no classes leaves activities as an empty array; an explicit null leaves it null.
         */
        public Builder setActivitiesFilter(boolean show, @Nullable Class... activities) {
            isShow = show;
            this.activities = activities;
            return this;
        }

        public void build() {
            // Can be null only if getApplicationContext returned null in create.
            if (application == null) {
                Log.e("MogbiAds_Checker", "Failed to create float window, context cannot be null.");
                return;
            }

            if (floatView == null) {
                Log.e("MogbiAds_Checker", "Failed to create float window, view has not been set.");
                return;
            }

            // A failed check only logs and returns, so nothing is registered and no error reaches
            // the caller.
            LifecycleManager.getInstance(application).addBuilder(this);
        }
    }
}
