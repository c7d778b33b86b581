/*
 * Reads settings for a daily challenge notification and a reminder notification from the
 * "Notifications" config map and turns each into a NotificationData. A public load method picks
 * the entry, loadNotificationData fills the numbers through intValue and the text lists through
 * loadLocalizedArray, and the no-argument overloads first map the device locale to a config suffix
 * with i18nLocale.
 */
package solitaire;

import com.tormerio.commons.config.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NotificationDataLoader {
    /**
     * Filled by loadNotificationData: missing counts read as 0 except interval, which becomes 1,
     * missing lists become empty, and a missing time stays null.
     */
    public static class NotificationData {
        public int days;
        public int startDay;
        public int interval;
        public String time;
        public List<String> messages;
        public List<String> titles;
        public List<String> icons;
    }

    public static final String NOTIFICATION_KEY  = "Notifications";
    public static final String REMINDER_KEY      = "Reminder";
    public static final String DAILY_CHALLENGE_KEY = "DailyChallenge";
    public static final String DAYS              = "days";
    public static final String START_DAY         = "startday";
    public static final String INTERVAL          = "interval";
    public static final String TIME              = "time";
    public static final String MESSAGES          = "messages";
    public static final String TITLES            = "titles";
    public static final String ICONS             = "icons";

    static {
        // Static initializers run in textual order; the declarations of instance and lock further
        // down have no initializer, so they keep these values.
        instance = null;
        lock = new Object();
    }

    /**
     * Matches by substring, so "zh_Hans_CN" gives "chs" and "zh_TW" gives "cht", while "en_US" is
     * returned unchanged; a null locale throws NullPointerException.
     */
    private String i18nLocale(String locale) {
        if (locale.indexOf("zh_Hans") >= 0 || locale.indexOf("zh_CN") >= 0) {
            return "chs";
        } else if (locale.indexOf("zh_Hant") >= 0 || locale.indexOf("zh_HK") >= 0 || locale.indexOf("zh_TW") >= 0) {
            return "cht";
        } else {
            return locale;
        }
    }

    /**
     * A missing key reads as 0, floating values truncate toward zero (2.9 gives 2), "3" parses to
     * 3, a non-numeric string throws NumberFormatException and any other type throws
     * IllegalArgumentException.
     */
    private int intValue(Map<String, ?> data, String key) {
        final Object ret = data.get(key);
        if (ret == null) return 0;
        if (ret instanceof Integer) {
            return (int)ret;
        } else if (ret instanceof Long) {
            return ((Long)ret).intValue();
        } else if (ret instanceof Float) {
            return ((Float)ret).intValue();
        } else if (ret instanceof Double) {
            return ((Double)ret).intValue();
        } else if (ret instanceof String) {
            return Integer.parseInt((String)ret);
        } else {
            throw new IllegalArgumentException("invalid type for intValue:" + ret + " key:" + key);
        }
    }

    /**
     * Tries name_locale, then name_language, then the bare name, and returns an empty list if none
     * exists: for "messages" and "en_US" it tries "messages_en_US", then "messages_en", then
     * "messages".
     */
    private List<String> loadLocalizedArray(Map<String, ?> data, String name, String locale) {
        String key = name + "_" + locale;
        if (!data.containsKey(key)) {
            // fall back to the language part of the locale, e.g. "en" for "en_US"
            if (locale.contains("-") || locale.contains("_")) {
                // Cuts at the first '-' when there is one, otherwise at the first '_', so
                // "zh-Hant-TW" becomes "zh".
                locale = locale.substring(0, locale.indexOf(locale.contains("-") ? '-' : '_'));
            }
            key = name + "_" + locale;
            if (data.containsKey(key)) {
                name = key;
            }
        } else {
            name = key;
        }
        List<String> values = (List<String>)data.get(name);
        if (values == null) {
            values = new ArrayList<>();
        }
        return values;
    }
    private NotificationData loadNotificationData(Map<String, ?> notification, String locale) {
        final NotificationData data = new NotificationData();
        data.days = intValue(notification, DAYS);
        data.startDay = intValue(notification, START_DAY);
        data.interval = intValue(notification, INTERVAL);
        // A missing interval also reads as 0 and so becomes 1.
        if (data.interval == 0) {
            data.interval = 1;
        }

        data.messages = loadLocalizedArray(notification, MESSAGES, locale);
        data.titles = loadLocalizedArray(notification, TITLES, locale);
        data.icons = loadLocalizedArray(notification, ICONS, locale);

        // Cast rather than converted, so time must be a string or absent.
        data.time = (String) notification.get(TIME);
        return data;
    }
    private static NotificationDataLoader instance;
    private static Object lock;

    /**
     * The second check inside the lock stops two threads that both passed the first check from
     * each creating a loader.
     */
    public static NotificationDataLoader sharedInstance() {
        if (instance == null) {
            synchronized (NotificationDataLoader.lock) {
                if (instance == null) {
                    instance = new NotificationDataLoader();
                }
            }
        }
        return instance;
    }
    /**
     return daily challenge notification data based on selected language
     data contains: count of repeat days; delta from start today when notification start repeating; interval between notifications; content of messages, titles and icons
    */
    public NotificationData loadDailyChallengeNotification() {
        return loadDailyChallengeNotification(i18nLocale(NativeAPI.sharedInstance().locale()));
    }

    /**
     * The "Notifications" map must hold a "DailyChallenge" entry; without it intValue is handed a
     * null map and throws NullPointerException.
     */
    public NotificationData loadDailyChallengeNotification(final String locale) {
        final Map<String, ?> root = Config.getMap(NOTIFICATION_KEY);
        final Map<String, ?> dailyChallenge = (Map<String, ?>) root.get(DAILY_CHALLENGE_KEY);
        return loadNotificationData(dailyChallenge, locale);
    }

    public NotificationData loadReminderNotification() {
        return loadReminderNotification(i18nLocale(NativeAPI.sharedInstance().locale()));
    }

    public NotificationData loadReminderNotification(final String locale) {
        final Map<String, ?> root = Config.getMap(NOTIFICATION_KEY);
        final Map<String, ?> reminder = (Map<String, ?>) root.get(REMINDER_KEY);
        return loadNotificationData(reminder, locale);
    }
}
