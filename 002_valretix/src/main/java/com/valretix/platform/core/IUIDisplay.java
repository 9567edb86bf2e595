/*
 * Lets a platform pause and resume its work along with the hosting Activity.
 */
package com.valretix.platform.core;

/**
 * A platform told when its Activity resumes and pauses.
 */
public interface IUIDisplay {
    void onResume();

    void onPause();
}
