package com.valretix.platform.core;

/**
 * A platform told of every Activity lifecycle step it cares for.
 */
public interface IUILifecycle extends IUIDisplay, IUIDestroy {
}
