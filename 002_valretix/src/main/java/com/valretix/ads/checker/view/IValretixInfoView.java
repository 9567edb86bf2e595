/*
 * One receiver per kind of report. An implementation that touches views must move to the main
 * thread itself, since calls may arrive on any thread.
 */
package com.valretix.ads.checker.view;

import com.valretix.ads.checker.bean.CacheBean;
import com.valretix.ads.checker.bean.ConfigErrorBean;
import com.valretix.ads.checker.bean.LogBean;

/**
 * Receives what CheckerWindow is told; calls may come from any thread.
 */
public interface IValretixInfoView {

    void receiveCacheStatus(CacheBean cacheBean);

    void receiveConfigError(ConfigErrorBean configErrorBean);

    void receiveConfigId(String configId);

    void receiveLog(LogBean logBean);
}
