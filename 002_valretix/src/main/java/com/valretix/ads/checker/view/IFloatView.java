/*
 * The hooks do nothing by default, so a subclass overrides only what it needs. It must report
 * isShowing, and it returns true from isControlLifeBySelf to opt out of automatic handling.
 */
package com.valretix.ads.checker.view;

/**
 * A view shown in its own window. {@link LifecycleManager} shows, hides and dismisses it as the
 * app's activities come and go, unless it controls its life by itself.
 */
public abstract class IFloatView {

    public IFloatView() {
    }

    public void onShow() {
    }

    public void onHide() {
    }

    public void onDismiss() {
    }

    public abstract boolean isShowing();

    public boolean isControlLifeBySelf() {
        return false;
    }
}
