/*
 * Lets a platform release its resources when the hosting Activity is destroyed.
 */
package com.valretix.platform.core;

/**
 * A platform told when its Activity is destroyed.
 */
public interface IUIDestroy {
    void onDestroy();
}
