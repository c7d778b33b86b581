// Stand-in for Facebook Audience Network (an ad service that can't be reached here): what a load fetches ahead.
package com.facebook.ads;

import java.util.EnumSet;

public enum CacheFlag {
    NONE,
    ICON,
    IMAGE,
    VIDEO;

    public static final EnumSet<CacheFlag> ALL = EnumSet.of(ICON, IMAGE, VIDEO);
}
