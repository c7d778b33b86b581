package solitaire;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.vallara.uniform.HSApplication;

/**
 * Day-based user state kept in prefs "solitaireUtils": the count of days the game was played on
 * (work days) and whether this is the first login of a new day.
 */
public class Utils {
    private static final String PREFS = "solitaireUtils";

    private static SharedPreferences prefs() {
        return HSApplication.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Formats in the default time zone with US digits, so two times share a key only when they
     * fall on the same local calendar day.
     */
    static String day(long time) {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(time));
    }

    /**
     * On the first start of a calendar day, marks the day as one to count and the login as the
     * day's first.
     */
    public static void setStatisticWorkDayCondition() {
        String today = day(System.currentTimeMillis());
        // On the very first run the stored day is null and never equals today, so that start also
        // counts as a new day.
        if (!today.equals(prefs().getString("lastLoginDay", null))) {
            prefs().edit()
                    .putString("lastLoginDay", today)
                    .putBoolean("countWorkDay", true)
                    .putBoolean("newDayFirstLogin", true)
                    .apply();
        }
    }

    public static boolean shouldStatisticWorkDay() {
        return prefs().getBoolean("countWorkDay", false);
    }

    public static void addWorkDay() {
        // Clears countWorkDay so shouldStatisticWorkDay stays false until the next new day; this
        // method does not check the flag itself, so callers must.
        prefs().edit().putInt("workDay", getWorkDay() + 1).putBoolean("countWorkDay", false).apply();
    }

    public static int getWorkDay() {
        return prefs().getInt("workDay", 0);
    }

    public static boolean isNewDayFirstLogin() {
        return prefs().getBoolean("newDayFirstLogin", false);
    }

    public static void setNewDayFirstLogin(boolean newDayFirstLogin) {
        prefs().edit().putBoolean("newDayFirstLogin", newDayFirstLogin).apply();
    }
}
