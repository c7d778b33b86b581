// Stand-in for the AppLovin SDK's ad: a plain ad served for a zone.
package com.applovin.sdk;

public interface AppLovinAd {
    String getZoneId();
}
