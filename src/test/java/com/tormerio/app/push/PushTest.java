package com.tormerio.app.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.appsflyer.AppsFlyerLib;
import com.tormerio.app.push.impl.FcmFirebaseMessagingService;
import com.tormerio.commons.config.TestConfig;

import net.vallara.hyperdata.HyperDataStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import solitaire.AppRunner;

@RunWith(AppRunner.class)
@Config(application = Application.class)
public class PushTest {

    private static void deliver(Intent intent) {
        // Starts the FCM service with the messaging action, the way the platform delivers a
        // message.
        Robolectric.buildService(FcmFirebaseMessagingService.class, intent.setAction("com.google.firebase.MESSAGING_EVENT"))
                .create().startCommand(0, 1);
    }

    @Test
    public void tokensAndMessagesReachThePushManager() throws Exception {
        Application app = TestConfig.start("{\"libFramework\":{\"Push\":{\"SenderID\":\"1234\"}}}", true);
        deliver(new Intent().putExtra("token", "abc"));
        // The token is stored with an "fcm:" prefix, and the same value becomes the AppsFlyer
        // uninstall token.
        assertEquals("fcm:abc", HyperDataStore.getStore("framework_push").getString("hs.app.push.TOKEN", null));
        assertEquals("fcm:abc", AppsFlyerLib.getInstance().getUninstallToken());

        // A message that carries notification title and body fields is shown as a notification.
        deliver(new Intent().putExtra("google.message_id", "m1").putExtra("deal", "7")
                .putExtra("gcm.notification.title", "Daily challenge").putExtra("gcm.notification.body", "A new deal waits"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Daily challenge", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A new deal waits", shown.extras.getString(Notification.EXTRA_TEXT));

        // A data-only message adds no notification, so the count stays at one.
        deliver(new Intent().putExtra("deal", "8"));
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
    }
}
