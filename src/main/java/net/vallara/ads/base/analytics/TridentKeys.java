/*
 * Four public static string fields that any code can assign and read, with no synchronization.
 */
package net.vallara.ads.base.analytics;

public class TridentKeys {
    public static String first;
    public static String second;
    public static String third;
    public static String fourth;
}
