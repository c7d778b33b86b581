/*
 * Logs each named event with string attributes, first to the debug log and then to two sinks: an
 * Answers custom event and AnalyticsFacade. The other two overloads only build the attribute map
 * and delegate to the map version.
 */
package solitaire;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import com.tormerio.app.analytics.AnalyticsFacade;

import java.util.HashMap;
import java.util.Map;

import net.vallara.land.utils.Logger;

public class LauncherAnalytics {
    public static void logEvent(final String eventName) {
        logEvent(eventName, new HashMap<String, String>());
    }

    public static void logEvent(final String eventName, final Map<String,String> dataMap) {
        CustomEvent customEvent = new CustomEvent(eventName);

        for (String key : dataMap.keySet())
        {
            customEvent.putCustomAttribute(key, dataMap.get(key));
        }
        Logger.debugTagged("FlurryWithAnswers",eventName);
        Answers.getInstance().logCustom(customEvent);
        AnalyticsFacade.logEventWithParams(eventName,dataMap);
    }

    public static void logEvent(final String eventName, final String ...keyAndValue) {
        Map<String, String> map = new HashMap<>();
        if (keyAndValue != null) {
            // An odd trailing key is dropped; the extra i++ in the loop body makes the index step
            // by two, so a, 1, b gives only a=1.
            int realLength = keyAndValue.length % 2 == 0 ? keyAndValue.length : keyAndValue.length - 1;
            for (int i = 0; i < realLength ; i++) {
                String key = keyAndValue[i++];
                String value = keyAndValue[i];
                map.put(key, value);
            }
        }
        logEvent(eventName, map);
    }
}
