// Plain stand-in for the ad SDK com.mintegral.msdk (Mintegral; not served by any registry), written for this project from its callers.
package com.mintegral.msdk.out;

/**
 * A group of ads loaded together; the stand-in loads none.
 */
public class Frame {

    private Frame() {
    }
}
