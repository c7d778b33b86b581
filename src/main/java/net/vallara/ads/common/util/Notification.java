package net.vallara.ads.common.util;

/**
 * A notification posted to a NotificationCenter.
 */
public class Notification {
    private final String name;

    public Notification(String name) {
        this.name = name;
    }

    /**
     * The same name listeners receive alongside this notification.
     */
    public String getName() {
        return name;
    }
}
