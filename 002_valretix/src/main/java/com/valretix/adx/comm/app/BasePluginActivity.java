/*
 * A ContextWrapper with no base until attach, which stores the host activity and makes it the base
 * context, so attach must run before any Context call. getIntent, setContentView and finish go
 * straight to the host. onCreate is empty, for subclasses to override.
 */
package com.valretix.adx.comm.app;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.valretix.adx.comm.pi.IAPlugin;

/**
 * Base of the plugin screens: a Context over its host activity, with the activity calls that the
 * screens use handed on to the host.
 */
public class BasePluginActivity extends ContextWrapper implements IAPlugin {

    private Activity mHost;

    public BasePluginActivity() {
        super(null);
    }

    @Override
    public void attach(Activity host) {
        mHost = host;
        attachBaseContext(host);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    }

    public Context getContext() {
        return mHost;
    }

    public Intent getIntent() {
        return mHost.getIntent();
    }

    public void setContentView(View view) {
        mHost.setContentView(view);
    }

    public void finish() {
        mHost.finish();
    }
}
