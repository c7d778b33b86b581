package solitaire;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import android.content.Context;

import net.vallara.autopilot.AutopilotEvents;
import net.vallara.land.utils.Logger;
import net.vallara.uniform.HSApplication;

/**
 * Keeps the Firebase and Autopilot experiments in step: Firebase's remote config is fetched
 * shortly after start, and an update of the Autopilot topic is marked in both services.
 */
public class FirebaseAndAutopilotFakeEventUtils {
    static final String TOPIC = "topic-78quzlpqk";
    static final String FAKE_EVENT = "autopilot_fake_event";

    public static void fetchFirebaseRemoteConfig(Context context) {
        // fetchAndActivate's Boolean is true when newly fetched values were activated, which the
        // log reports.
        FirebaseRemoteConfig.getInstance().fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Task<Boolean> task) {
                Logger.debugTagged("FirebaseRemoteConfig", "fetched: " + task.isSuccessful() + " activated: " + task.getResult());
            }
        });
    }

    /**
     * The same event name goes to both services, so each one records the topic update.
     */
    public static void logAutopilotFakeEvent() {
        AutopilotEvents.logTopicEvent(TOPIC, FAKE_EVENT);
        // With null parameters the event carries only its name.
        FirebaseAnalytics.getInstance(HSApplication.getContext()).logEvent(FAKE_EVENT, null);
    }
}
