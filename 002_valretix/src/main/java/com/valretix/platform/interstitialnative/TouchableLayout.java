/*
 * Adds nothing to FrameLayout beyond a context-only constructor, so its children lay out exactly
 * as in FrameLayout.
 */
package com.valretix.platform.interstitialnative;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The full-size layout an ad's views are put in, inside the app's container.
 */
public class TouchableLayout extends FrameLayout {

    public TouchableLayout(Context context) {
        super(context);
    }
}
