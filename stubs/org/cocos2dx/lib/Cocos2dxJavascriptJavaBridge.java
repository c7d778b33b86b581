// Stand-in for the Cocos2d-x JS engine's Java-to-JS bridge: the engine is not part of this build,
// so each script it is handed is printed and kept in the order received.
package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.List;

public class Cocos2dxJavascriptJavaBridge {
    private static final List<String> received = new ArrayList<>();

    public static synchronized int evalString(String script) {
        received.add(script);
        System.out.println("[JS engine] " + script);
        return 1;
    }

    public static synchronized List<String> received() {
        return new ArrayList<>(received);
    }
}
