// Stand-in for the game engine's JS bridge (a host): prints each script sent to the game and keeps it.
package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.List;

public class Cocos2dxJavascriptJavaBridge {

    private static final List<String> EVALUATED = new ArrayList<>();

    public static int evalString(String script) {
        System.out.println("evalString: " + script);
        synchronized (EVALUATED) {
            EVALUATED.add(script);
        }
        return 0;
    }

    /** The scripts sent so far, oldest first. */
    public static List<String> evaluated() {
        synchronized (EVALUATED) {
            return new ArrayList<>(EVALUATED);
        }
    }

    public static void clear() {
        synchronized (EVALUATED) {
            EVALUATED.clear();
        }
    }
}
