/*
 * Banner listener that is also told whether the container's window has input focus.
 */
package com.valretix.platform.banner;

/**
 * {@link IViewStatusListener} that is also told of window focus changes.
 */
public interface IWindowStatusListener extends IViewStatusListener {
    void onWindowFocusChanged(boolean hasWindowFocus);
}
