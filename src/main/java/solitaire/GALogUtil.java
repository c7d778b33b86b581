package solitaire;

import com.tormerio.app.analytics.AnalyticsFacade;

/**
 * Game events in Google Analytics' form: category, action and an optional label and value.
 */
public class GALogUtil {
    public static void logGameEvent(String category, String action, String label, Long value) {
        // Only category, action, label and value are filled in; the other arguments stay null.
        AnalyticsFacade.logCustomEvent(category, action, label, null, value, null, null);
    }
}
