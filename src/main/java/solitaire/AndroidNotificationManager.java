package solitaire;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarms NotificationData schedules and shows their notification; cancels an alarm
 * and its notification by id.
 */
public class AndroidNotificationManager extends BroadcastReceiver {
    static final String ACTION = "android.intent.action.alarmreceiver.MAIN";

    /**
     * The application context is kept, so this static field never holds the activity. init must
     * run before CancelNotification.
     */
    private static Context context;

    static void init(Activity activity) {
        context = activity.getApplicationContext();
    }

    /**
     * The alarm's PendingIntent is found again by the id as request code and the same target and
     * action; extras don't take part in the match.
     */
    static void CancelNotification(int id) {
        Intent intent = new Intent(context, AndroidNotificationManager.class).setAction(ACTION);
        // FLAG_NO_CREATE returns null when no such alarm is pending, rather than creating a new
        // PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
            // Cancelling the PendingIntent as well means a later lookup with FLAG_NO_CREATE finds
            // nothing.
            pendingIntent.cancel();
        }
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are ignored.
        if (ACTION.equals(intent.getAction())) {
            new NotificationData(intent).notify(context);
        }
    }
}
