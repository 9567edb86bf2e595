/*
 * Pairs an integer event code with the varargs extras exactly as passed. getExtras returns that
 * same array, so a receiver can change its elements, as FixedNativeAdStrategy.handleMessage does.
 */
package com.valretix.core.strategy;

import java.util.Arrays;

/**
 * An ad event: -1 error, 1 loaded, 2 load failed, 3 rendered, 4 shown, 5 clicked, 6 closed; the
 * extras carry the event's data.
 */
public class AdEvent {

    private int type;
    private Object[] extras;

    public AdEvent(int type, Object... extras) {
        this.type = type;
        this.extras = extras;
    }

    public int getType() {
        return type;
    }

    public Object[] getExtras() {
        return extras;
    }

    @Override
    public String toString() {
        return "AdEvent{" +
                "type=" + type +
                ", extras=" + Arrays.toString(extras) +
                '}';
    }
}
