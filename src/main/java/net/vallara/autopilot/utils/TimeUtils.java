/*
 * Checks whether the current time falls inside a daily window given as two times of day.
 * parseTimeOfDay pins an "HH:mm" string to today's date in the default time zone and returns epoch
 * millis, or 0 if parsing fails. isWithinSection compares those bounds with now and shifts one of
 * them by a day when the window wraps past midnight.
 */
package net.vallara.autopilot.utils;

import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtils {

    /**
     * Both patterns are read on every parse, so reassigning these public fields changes every
     * later call.
     */
    public static String datePattern = "yyyy-MM-dd";
    public static String dateTimePattern = "yyyy-MM-dd HH:mm";

    /**
     * 格式化timeOfDay成为时间戳
     *
     * @param timeOfDay HH:mm 或者 H:mm 格式的字符串，范围为0:00 ~ 23:59
     */
    public static long parseTimeOfDay(final String timeOfDay) {

        try {

            SimpleDateFormat sdf = new SimpleDateFormat(dateTimePattern);
            SimpleDateFormat nowSdf = new SimpleDateFormat(datePattern);

            String today = nowSdf.format(new Date());

            // Today's date string plus " 8:30" is parsed with the combined pattern. A null or
            // malformed time makes parse throw, and the method then returns 0.
            Date date = sdf.parse(today + " " + timeOfDay);

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);

            return calendar.getTimeInMillis();
        } catch (Throwable e) {
        }
        return 0;
    }

    public static boolean isWithinSection(final String sectionStartTime, final String sectionEndTime) {

        long sectionStartTimeL = TimeUtils.parseTimeOfDay(sectionStartTime);
        long sectionEndTimeL = TimeUtils.parseTimeOfDay(sectionEndTime);

        long now = System.currentTimeMillis();

        // If either bound fails to parse, the check is off and every moment counts as inside.
        if (sectionStartTimeL == 0) {
            return true;
        }

        if (sectionEndTimeL == 0) {
            return true;
        }

        // A section that crosses midnight: before today's end it started yesterday, otherwise it ends tomorrow
        if (sectionStartTimeL > sectionEndTimeL) {
            // For 22:00 to 06:00: at 03:00 the start moves to yesterday 22:00, so now is inside.
            // At 23:00 the end moves to tomorrow 06:00, so now is inside. At 12:00 the end also
            // moves to tomorrow, but the start at 22:00 is still later, so now is outside.
            if (now < sectionEndTimeL) {
                sectionStartTimeL -= DateUtils.DAY_IN_MILLIS;
            } else {
                sectionEndTimeL += DateUtils.DAY_IN_MILLIS;
            }
        }

        // Both bounds are exclusive, so a time exactly at the start or end returns false.
        if (sectionStartTimeL < now && sectionEndTimeL > now) {
            AutopilotLog.debug("Autopilot:true,sectionStartTime：" + sectionStartTimeL + "\nsectionEndTime" + sectionEndTimeL + "\nnow time：" + now);
            return true;
        } else {
            AutopilotLog.debug("Autopilot:false,sectionStartTime：" + sectionStartTimeL + "\nsectionEndTime" + sectionEndTimeL + "\nnow time：" + now);
            return false;
        }
    }
}
