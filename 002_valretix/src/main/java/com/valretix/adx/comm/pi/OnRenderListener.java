/*
 * Callback pair telling whether an ad view rendered or not.
 */
package com.valretix.adx.comm.pi;

/**
 * Told whether an ad view could draw its ad.
 */
public interface OnRenderListener {

    void onRenderSuccess();

    void onRenderFailed();
}
