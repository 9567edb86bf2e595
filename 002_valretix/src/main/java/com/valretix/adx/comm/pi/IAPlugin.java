/*
 * Life cycle of a hosted screen: attach with the host activity, then onCreate with its saved
 * state.
 */
package com.valretix.adx.comm.pi;

import android.app.Activity;
import android.os.Bundle;

/**
 * A screen that runs inside a DelegateActivity.
 */
public interface IAPlugin {
    /**
     * Called first, with the activity that hosts the plugin.
     */
    void attach(Activity host);

    void onCreate(Bundle savedInstanceState);
}
