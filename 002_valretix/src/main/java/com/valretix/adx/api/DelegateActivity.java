/*
 * Gets the plugin for the launch intent from UIPluginManager and forwards onCreate to it.
 */
package com.valretix.adx.api;

import android.app.Activity;
import android.os.Bundle;

import com.valretix.adx.comm.managers.UIPluginManager;
import com.valretix.adx.comm.pi.IAPlugin;

/**
 * Hosts the plugin screen that the intent's target names (see UIPluginManager); without one it
 * finishes with RESULT_ERROR.
 */
public class DelegateActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IAPlugin plugin = UIPluginManager.getInstance().getPlugin(getIntent());
        if (null == plugin) {
            setResult(UIPluginManager.RESULT_ERROR);
            finish();
            return;
        }
        // attach must come first so the plugin's context and host calls already work inside its
        // onCreate.
        plugin.attach(this);
        plugin.onCreate(savedInstanceState);
    }
}
