/*
 * Converts loosely typed values to boolean, text or double, passing Boolean and Double instances
 * straight through and otherwise parsing their toString form.
 */
package net.vallara.autopilot.utils;

public class ValueConverter {
    public static boolean toBoolean(Object o) {
        if (o instanceof Boolean) {
            return (Boolean)o;
        } else {
            // The text is trimmed and parsed case-insensitively: " TRUE " gives true, and "yes"
            // gives false.
            return Boolean.parseBoolean(o.toString().trim());
        }
    }

    public static String toText(Object o) {
        return o.toString();
    }

    public static double toDouble(Object o) throws NumberFormatException {
        if (o instanceof Double) {
            return (Double)o;
        } else {
            return Double.parseDouble(o.toString());
        }
    }
}
