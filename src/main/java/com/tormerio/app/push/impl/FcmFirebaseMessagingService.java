/*
 * Bridges Firebase Cloud Messaging callbacks into PushManager. A new token is given an "fcm:"
 * prefix and passed to PushManager, and also to AppsFlyer when uninstall tracking is enabled.
 * Deleted-message notices are forwarded unchanged. Each incoming message is flattened into the
 * extras of a new Intent and handed to PushManager.handleMessage.
 */
package com.tormerio.app.push.impl;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.tormerio.commons.utils.InsightLog;

import java.util.Map;
import java.util.Set;

public class FcmFirebaseMessagingService extends FirebaseMessagingService
{

    @Override
    public void onNewToken(String s)
    {
        // A null or empty token is dropped, so neither PushManager nor AppsFlyer sees it.
        if (!TextUtils.isEmpty(s))
        {
            final String token = "fcm:" + s;
            PushManager.getInstance().updateToken(token);
            InsightLog.debug("Firebase", "refreshedToken:" + token);

            // PushManager and AppsFlyer receive the same prefixed token.
            if (PushManager.isAppsFlyerUninstallTrackingEnabled())
            {
                AppsFlyerLib.getInstance().updateServerUninstallToken(getApplicationContext(), token);
            }

        }
    }

    @Override
    public void onDeletedMessages()
    {
        PushManager.getInstance().onDeletedMessages();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        if (remoteMessage == null)
        {
            return;
        }

        Intent intent = new Intent();
        Bundle bundle = new Bundle();

        // Each data entry becomes a String extra under its own key, for example {"id":"7"} gives
        // extra "id" = "7".
        if (remoteMessage.getData().size() > 0)
        {
            Map<String, String> firebaseMap = remoteMessage.getData();
            InsightLog.info("Firebase", firebaseMap.toString());
            Set<String> keys = firebaseMap.keySet();
            for (String key : keys)
            {
                String value = firebaseMap.get(key);
                bundle.putString(key, value);
            }
        }

        // The metadata keys are written after the data entries, so a data key with one of these
        // names is overwritten.
        bundle.putLong("google.sent_time", remoteMessage.getSentTime());
        bundle.putInt("google.ttl", remoteMessage.getTtl());
        bundle.putString("from", remoteMessage.getFrom());
        bundle.putString("google.message_id", remoteMessage.getMessageId());
        bundle.putString("platform", "Android");
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        // "Title" and "Body" appear only for messages that carry a notification part; data-only
        // messages have neither.
        if (notification != null)
        {
            bundle.putString("Title", notification.getTitle());
            bundle.putString("Body", notification.getBody());
        }
        InsightLog.info("Firebase", "bundle: " + remoteMessage.getNotification());
        intent.putExtras(bundle);

        PushManager.getInstance().handleMessage(intent);

    }


}
