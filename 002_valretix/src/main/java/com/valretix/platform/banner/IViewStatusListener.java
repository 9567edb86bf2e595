/*
 * Lets a banner react when its container is attached to or detached from the window.
 */
package com.valretix.platform.banner;

/**
 * Told when a banner container is attached to or detached from its window.
 */
public interface IViewStatusListener {
    void onAttachToWindow();

    void onDetachFromWindow();
}
