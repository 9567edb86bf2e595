/*
 * A request's result comes back as either results of any count and type, or an error code with a
 * message.
 */
package com.valretix.core;

/**
 * 配置/网络请求结果回调
 */
public interface RequestCallback {
    void onComplete(Object... results);

    void onError(int errorCode, String errorMessage);
}
