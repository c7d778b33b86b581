package solitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static solitaire.Game.app;
import static solitaire.Game.await;
import static solitaire.Game.idle;
import static solitaire.Game.open;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import net.vallara.autopilot.Autopilot;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.List;

import autopilot.server.ConfigServer;

@RunWith(AppRunner.class)
public class NotificationsTest {
    /**
     * The Autopilot config switches both pushes on; it is served before the app starts.
     */
    @BeforeClass
    public static void serveAutopilot() throws Exception {
        // Also sets the URL property the app reads, so it must run before any test opens the app.
        // It keeps serving until the JVM exits, so every test of the class can fetch from it.
        HttpServer server = ConfigServer.start(ConfigServer.SHIPPED);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> server.stop(0)));
    }

    @Test
    public void dailyChallengePushReopensTheGame() throws Exception {
        open();
        // -1 is the default for an absent value, so this waits until the fetched config has been
        // applied.
        await(() -> Autopilot.getDouble(GameNotificationManager.AUTOPILOT_PUSHNOTICE_TOPID, "push_time_1", -1) > 0);
        assertTrue(CCNativeAPIProxy.isNewDayFirstLogin());

        CCNativeAPIProxy.enableDailyChallengeNotification("1");
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        Intent alarm = null;
        for (ScheduledAlarm scheduled : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(scheduled.operation).getSavedIntent();
            // The category is matched as the app spells it. Only the first daily-challenge alarm
            // is kept.
            if ("DailyChallenage".equals(intent.getStringExtra("category")) && alarm == null) {
                alarm = intent;
            }
        }
        // A floor, not an exact count: reminder alarms are scheduled alongside the daily-challenge
        // ones.
        assertTrue(shadowOf(alarms).getScheduledAlarms().size() >= 8);

        // Sending the saved intent by hand plays the alarm going off.
        app().sendBroadcast(alarm);
        idle();
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id travels in the alarm's own extras.
        Notification shown = shadowOf(notifications).getNotification(alarm.getIntExtra("id", -1));
        assertEquals("Daily Challenge", shown.extras.getString(Notification.EXTRA_TITLE));

        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        // Opening the screen with the notification's tap intent is what marks the launch as coming
        // from the push.
        Robolectric.buildActivity(AppActivity.class, tap).setup();
        assertTrue(CCNativeAPIProxy.isAppLaunchByDailyChallengePush());
    }

    @Test
    public void turningTheDailyChallengeOffCancelsItsAlarms() throws Exception {
        open();
        await(() -> Autopilot.getDouble(GameNotificationManager.AUTOPILOT_PUSHNOTICE_TOPID, "push_time_2", -1) > 0);
        // Turning the push on and then off must leave only reminder alarms and clear the
        // launched-by-push flag.
        CCNativeAPIProxy.enableDailyChallengeNotification("1");
        CCNativeAPIProxy.enableDailyChallengeNotification("0");
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        List<ScheduledAlarm> left = shadowOf(alarms).getScheduledAlarms();
        assertFalse(left.isEmpty());
        for (ScheduledAlarm scheduled : left) {
            assertEquals("Reminder", shadowOf(scheduled.operation).getSavedIntent().getStringExtra("category"));
        }
        assertFalse(CCNativeAPIProxy.isAppLaunchByDailyChallengePush());
    }
}
