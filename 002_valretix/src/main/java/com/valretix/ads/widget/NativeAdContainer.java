/*
 * A plain FrameLayout subtype with the constructors for code and for XML inflation; it adds no
 * behaviour of its own.
 */
package com.valretix.ads.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The container an app puts a fixed native ad's views in.
 */
public class NativeAdContainer extends FrameLayout {

    public NativeAdContainer(Context context) {
        super(context);
    }

    public NativeAdContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
