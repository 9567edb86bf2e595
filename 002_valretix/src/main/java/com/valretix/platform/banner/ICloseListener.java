/*
 * Package-private callback type with a single no-argument method, onClosed().
 */
package com.valretix.platform.banner;

/**
 * Banner 广告关闭时候的回调接口
 */
interface ICloseListener {
    void onClosed();
}
