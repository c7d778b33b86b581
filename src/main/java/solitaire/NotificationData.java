/*
 * Builds, shows and schedules local notifications from one set of fields. The register methods
 * pack the fields into an intent addressed to AndroidNotificationManager and hand it to
 * AlarmManager as a broadcast. The intent constructor reads the same extra keys back, so an
 * instance can be rebuilt from the delivered intent and posted with notify. The two constructors
 * and toIntent must keep their key names in step, or fields come back as their defaults.
 */
package solitaire;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.tormerio.app.analytics.AnalyticsFacade;

import net.vallara.ads.R;
import net.vallara.autopilot.AutopilotEvents;
import net.vallara.land.utils.Logger;

class NotificationData {
    String ticker = null;
    String title;
    String message;
    int id;
    int backgroundColor;
    String category;
    String activityClassName;
    boolean sound = false;
    boolean vibrate = false;
    boolean lights = false;
    String largeIconResource = null;
    String smallIconResource = null;
    int layoutResourceID;

    /**
     * Missing string extras become null and missing numbers become 0 or false. An empty ticker is
     * turned into null so that notify treats it as absent.
     */
    NotificationData(Intent intent) {
        ticker = intent.getStringExtra("ticker");
        if (ticker == null || ticker.isEmpty()) {
            ticker = null;
        }
        title = intent.getStringExtra("title");
        message = intent.getStringExtra("message");
        smallIconResource = intent.getStringExtra("s_icon");
        largeIconResource = intent.getStringExtra("l_icon");
        category = intent.getStringExtra("category");
        backgroundColor = intent.getIntExtra("color", 0);
        activityClassName = intent.getStringExtra("activity");
        sound = intent.getBooleanExtra("sound", false);
        vibrate = intent.getBooleanExtra("vibrate", false);
        lights = intent.getBooleanExtra("lights", false);
        layoutResourceID = intent.getIntExtra("layout_id", 0);
        id = intent.getIntExtra("id", 0);
    }

    /**
     * Every field other than category keeps its default: id 0, no ticker, and sound, vibrate and
     * lights off. The caller in this package sets the rest before registering.
     */
    NotificationData(String category) {
        this.category = category;
    }

    /**
     * The action string and component stay the same for every notification. This means
     * PendingIntents built from this intent differ only by their request code.
     */
    private Intent toIntent(Context ctx) {
        Intent intent = new Intent(ctx, AndroidNotificationManager.class);
        intent.setAction("android.intent.action.alarmreceiver.MAIN");
        intent.putExtra("ticker", ticker);
        intent.putExtra("title", title);
        intent.putExtra("message", message);
        intent.putExtra("id", id);
        intent.putExtra("color", backgroundColor);
        intent.putExtra("sound", sound);
        intent.putExtra("vibrate", vibrate);
        intent.putExtra("lights", lights);
        intent.putExtra("l_icon", largeIconResource);
        intent.putExtra("s_icon", smallIconResource);
        intent.putExtra("activity", activityClassName);
        intent.putExtra("category", category);

        intent.putExtra("layout_id", layoutResourceID);
        return intent;
    }

    /**
     * Returns null when the named class cannot be loaded, after printing the stack trace.
     */
    Class<?> findActivityClass() {
        Class<?> cls = null;
        try {
            cls = Class.forName(activityClassName);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return cls;
    }

    void notify(Context ctx) {
        Resources res = ctx.getResources();
        Intent notificationIntent = new Intent(ctx, findActivityClass());
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.putExtra("solitaire.notifid", id);
        notificationIntent.putExtra("solitaire.notifcategory", category);
        // A unique action makes each content intent compare unequal to earlier ones. Because of
        // this, FLAG_UPDATE_CURRENT with request code 0 does not overwrite the extras of
        // notifications that are already shown.
        notificationIntent.setAction(Long.toString(System.currentTimeMillis()));

        notificationIntent.putExtra("text", message);

        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx)
                .setContentIntent(contentIntent)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(message);

        // From Lollipop on, the small icon is always the transparent launcher mipmap, tinted with
        // backgroundColor, and smallIconResource is ignored. Older versions use it as a drawable
        // when it is non-empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(res.getIdentifier("ic_launcher_transparent", "mipmap", ctx.getPackageName()));
            builder.setColor(backgroundColor);
        } else {
            String iconName = "ic_launcher";
            String iconType = "mipmap";
            if (smallIconResource != null && smallIconResource.length() > 0) {
                iconName = smallIconResource;
                iconType = "drawable";
            }
            builder.setSmallIcon(res.getIdentifier(iconName, iconType, ctx.getPackageName()));
        }

        if (largeIconResource != null && largeIconResource.length() > 0) {
            builder.setLargeIcon(BitmapFactory.decodeResource(res, res.getIdentifier(largeIconResource, "drawable", ctx.getPackageName())));
        }

        if (ticker != null && ticker.length() > 0) {
            builder.setTicker(ticker);
        }
        if (sound) {
            builder.setSound(RingtoneManager.getDefaultUri
                    (RingtoneManager.TYPE_NOTIFICATION));
        }
        if (vibrate) {
            // Android reads this as wait 1000 ms, then vibrate for 1000 ms.
            long pattern[] = {1000, 1000};
            builder.setVibrate(pattern);
        }
        if (lights) {
            // The green light is on for 3000 ms and off for 3000 ms, repeating.
            builder.setLights(Color.GREEN, 3000, 3000);
        }
        // getIdentifier returns 0 for a missing resource, so the check below skips a custom layout
        // both for other categories and for layouts the package lacks.
        int layoutID = -1;

        if ("Reminder".equals(category)) {
            layoutID = ctx.getResources().getIdentifier("notification_reminder", "layout", ctx.getPackageName());
            AutopilotEvents.logTopicEventWithValue("topic-1533611722315-545", "push_sent", 1.);
        } else if ("DailyChallenage".equals(category)) {
            layoutID = ctx.getResources().getIdentifier("notification_daily_challenge", "layout", ctx.getPackageName());
            AutopilotEvents.logTopicEventWithValue("topic-1533611722315-545", "push_sent", 1.);
        }

        if (layoutID > 0) {
            RemoteViews remoteViews = new RemoteViews(ctx.getPackageName(), layoutID);
            // The custom layout must contain a view with the id message; only that text is set,
            // not the title.
            remoteViews.setTextViewText(R.id.message, message);
            builder.setContent(remoteViews);
        }

        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, builder.build());

        // Logged only after the notification has been handed to the system.
        AnalyticsFacade.logEventWithArgs("Push_Displayed", "text", message);
    }


    /**
     * Scheduling uses the wall clock, and RTC_WAKEUP wakes the device. For example, delayMS 60000
     * fires one minute from now. Using id as the request code means a second register with the
     * same id replaces the earlier alarm and its extras instead of adding one.
     */
    void register(Activity ctx, long delayMS, int mode) {
        // A zero or negative delay schedules nothing.
        if (delayMS > 0) {
            Intent intent = toIntent(ctx.getApplicationContext());
            PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            long triggerTime = System.currentTimeMillis() + delayMS;
            Logger.debug(getClass().getSimpleName() + " SetNotification: id="+id+" category="+category+" title="+title+" delayMs="+delayMS+" triggerTime: "+triggerTime);
            // Mode 2 asks for an exact alarm that also fires in idle mode, and mode 1 asks for a
            // plain exact alarm, both only on Marshmallow and later. Every other mode, and every
            // older version, falls back to the inexact set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mode == 2) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mode == 1) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
            }
        }
    }


    /**
     * The delay is not checked here, so a zero or negative delay puts the first trigger at or
     * before now. After that the alarm repeats every intervalMS. The same id replaces any alarm
     * registered before with that id.
     */
    void registerRepeating(Activity ctx, long delayMS, long intervalMS) {
        Intent intent = toIntent(ctx.getApplicationContext());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        long triggerTime = System.currentTimeMillis() + delayMS;

        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerTime, intervalMS, pendingIntent);
    }
}
