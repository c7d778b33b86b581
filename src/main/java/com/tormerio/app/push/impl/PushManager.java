package com.tormerio.app.push.impl;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.tormerio.app.framework.AppContextProvider;
import com.tormerio.commons.config.ConfigCenter;
import com.tormerio.commons.utils.InsightLog;

import net.vallara.hyperdata.HyperDataStore;

/**
 * Keeps the device's push token and shows the messages pushed to it.
 */
public class PushManager {
    private static final PushManager instance = new PushManager();

    public static PushManager getInstance() {
        return instance;
    }

    /**
     * AppsFlyer tracks uninstalls through pushes once a push sender is configured.
     */
    public static boolean isAppsFlyerUninstallTrackingEnabled() {
        // Config is read on each call, so a refresh takes effect at once.
        return !TextUtils.isEmpty(ConfigCenter.getInstance().getString("libFramework", "Push", "SenderID"));
    }

    public void updateToken(String token) {
        // Each call replaces the stored token.
        HyperDataStore.getStore("framework_push").putString("hs.app.push.TOKEN", token);
    }

    public void onDeletedMessages() {
        InsightLog.info("PushManager", "pending messages were deleted on the server");
    }

    /**
     * A message with a title or body is shown as a notification that opens the app; data-only
     * messages show nothing.
     */
    public void handleMessage(Intent intent) {
        String title = intent.getStringExtra("Title");
        String body = intent.getStringExtra("Body");
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(body)) {
            return;
        }
        Context context = AppContextProvider.getInstance().getContext();
        // Null when the package has no launcher activity. The notification then has no tap action.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(context.getApplicationInfo().icon != 0 ? context.getApplicationInfo().icon : android.R.drawable.sym_def_app_icon)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true);
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launch, 0));
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String messageId = intent.getStringExtra("google.message_id");
        // The id follows the message id, so a redelivered message replaces its own notification.
        // Messages without an id all share 0 and replace each other.
        manager.notify(messageId == null ? 0 : messageId.hashCode(), builder.build());
    }
}
