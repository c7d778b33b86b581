package net.vallara.ads.common.notification;

import net.vallara.ads.common.util.Notification;

public interface NotificationListener {
    /**
     * Called on the thread that posted the notification.
     */
    void onNotification(String name, Notification notification);
}
