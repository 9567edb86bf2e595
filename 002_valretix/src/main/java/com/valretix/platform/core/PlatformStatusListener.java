/*
 * Relays ad lifecycle events from ad network code to any number of subscribers through one
 * process-wide instance. Producers call `notifyStatus` with a block id, a platform id and a code.
 * Codes 10 to 12 go to each receiver's `receiveLoadStatus`, and codes 13 to 16 go to
 * `receiveShowStatus`. Any other code is dropped. Receivers sit in a `HashSet`, so subscribing the
 * same object twice registers it once and delivery order is not defined.
 */
package com.valretix.platform.core;

import java.util.HashSet;
import java.util.Set;

public class PlatformStatusListener {
    //各个平台的当前状态码
    public static final int UNDEFINED = 0;
    public static final int LOAD_START = 10;
    public static final int LOAD_SUCCESSFUL = 11;
    public static final int LOAD_FAILED = 12;
    //提供给各个平台的渲染状态码-也是生命周期的状态码
    public static final int DISPLAY_SUCCESSFUL = 13;//广告展示
    public static final int DISPLAY_FAILED = 14;//广告展示失败
    public static final int CLICK = 15;//点击
    public static final int DISMISS = 16;//关闭广告

    //观察者集合
    private Set<IReceiver> mObservers = new HashSet<>();

    /**
     * The holder class is initialised by the JVM once, on the first call to `get()`, which creates
     * the single instance lazily without explicit locking.
     */
    private static class SingleTon {
        private static PlatformStatusListener INSTANCE = new PlatformStatusListener();
    }

    public static PlatformStatusListener get() {
        return SingleTon.INSTANCE;
    }

    /**
     * 注册监听者
     *
     * @param receiver
     */
    public void subscribe(IReceiver receiver) {
        // A null receiver is ignored, so the set never holds null and the notify loops never call
        // a method on null.
        if (receiver == null) {
            return;
        }
        mObservers.add(receiver);
    }

    /**
     * 注销监听者
     *
     * @param receiver
     */
    public void unSubscribe(IReceiver receiver) {
        // Removing a receiver that was never subscribed, or null, leaves the set unchanged.
        mObservers.remove(receiver);
    }

    /**
     * 通知回调
     */
    public void notifyStatus(String ourBlockId, String platformId, int lifeCode, String msg) {
        // The switch is the only routing: a code outside both groups, such as `UNDEFINED` (0),
        // reaches no receiver.
        switch (lifeCode) {
            case LOAD_START:
            case LOAD_SUCCESSFUL:
            case LOAD_FAILED:
                notifyLoad(ourBlockId, platformId, lifeCode, msg);
                break;
            case DISPLAY_FAILED:
            case DISPLAY_SUCCESSFUL:
            case CLICK:
            case DISMISS:
                notifyShow(ourBlockId, platformId, lifeCode, msg);
                break;
            default:
                break;
        }
    }

    /**
     * 通知回调
     */
    public void notifyStatus(String ourBlockId, String platformId, int lifeCode) {
        // Uses the constant's name as the message. For example, code 15 sends "CLICK" to
        // `receiveShowStatus`. An unknown code leaves the message "", and the four-argument
        // overload then drops the event.
        String des = "";
        switch (lifeCode) {
            case LOAD_START:
                des = "LOAD_START";
                break;
            case LOAD_SUCCESSFUL:
                des = "LOAD_SUCCESSFUL";
                break;
            case LOAD_FAILED:
                des = "LOAD_FAILED";
                break;
            case DISPLAY_SUCCESSFUL:
                des = "DISPLAY_SUCCESSFUL";
                break;
            case DISPLAY_FAILED:
                des = "DISPLAY_FAILED";
                break;
            case CLICK:
                des = "CLICK";
                break;
            case DISMISS:
                des = "DISMISS";
                break;
            default:
                break;
        }
        notifyStatus(ourBlockId, platformId, lifeCode, des);
    }

    private void notifyLoad(String ourBlockId, String platformId, int lifeCode, String msg) {
        // Load events replace a null message with "". Show events pass the message through
        // unchanged, so `getMsg()` on a show event can return null.
        if (msg == null) {
            msg = "";
        }
        for (IReceiver observer : mObservers) {
            // Each receiver gets its own `StatusBean`, so one receiver's bean is never the object
            // another receiver sees.
            observer.receiveLoadStatus(new StatusBean(ourBlockId, platformId, lifeCode, msg));
        }
    }

    private void notifyShow(String ourBlockId, String platformId, int lifeCode, String msg) {
        for (IReceiver observer : mObservers) {
            observer.receiveShowStatus(new StatusBean(ourBlockId, platformId, lifeCode, msg));
        }
    }

    /**
     * 所有监听这个状态的类，就是监控平台状态变化
     */
    public interface IReceiver {
        void receiveLoadStatus(StatusBean statusBean);

        void receiveShowStatus(StatusBean statusBean);
    }

    /**
     * As a non-static inner class, each `StatusBean` keeps a reference to its enclosing listener.
     * Its constructor is package-private, so only code in this package can create beans.
     */
    public class StatusBean {

        private String ourBlockId;
        private String platformId;

        private int lifeCode;//状态码
        private String msg;//描述

        StatusBean(String ourBlockId, String platformId, int lifeCode, String msg) {
            this.ourBlockId = ourBlockId;
            this.platformId = platformId;
            this.lifeCode = lifeCode;
            this.msg = msg;
        }

        public String getOurBlockId() {
            return ourBlockId;
        }

        public String getPlatformId() {
            return platformId;
        }

        public int getLifeCode() {
            return lifeCode;
        }

        public String getMsg() {
            return msg;
        }
    }


}
