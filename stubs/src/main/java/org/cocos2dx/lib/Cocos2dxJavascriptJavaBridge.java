// Plain stand-in for the game engine's script bridge org.cocos2dx.lib (not served by any registry), written for this project from its callers.
package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Script bridge without an engine: keeps each script it is given, in order.
 */
public final class Cocos2dxJavascriptJavaBridge {

    /** Every script passed to {@link #evalString}, oldest first. */
    public static final List<String> scripts = Collections.synchronizedList(new ArrayList<String>());

    private Cocos2dxJavascriptJavaBridge() {
    }

    /** Keeps the script; returns 0. */
    public static int evalString(String script) {
        // The engine's bridge runs the script in JavaScript; this one never does.
        scripts.add(script);
        return 0;
    }
}
