/*
 * Success names the finished block id; failure gives a code and message.
 */
package com.valretix.adx.listener;

/**
 * Result of loading an ADX config for a block.
 */
public interface AdxConfigRequestListener {
    void onFinished(String blockId);

    void onError(int errorCode, String errorMsg);
}
