/*
 * Subtracts the default zone's raw offset, then its DST savings too when both the shifted time and
 * the result fall in daylight time.
 */
package com.tormerio.commons.utils;

import java.util.Date;
import java.util.TimeZone;

public class TimeUtils {

    public static long toStandardTime(long timemillis) {

        TimeZone tz = TimeZone.getDefault();
        Date now  = new Date(timemillis - tz.getRawOffset());

        if(tz.inDaylightTime(now)) {
            Date x = new Date(now.getTime() - tz.getDSTSavings());
            now = tz.inDaylightTime(x) ? x : now;
        }

        return now.getTime();
    }

}
