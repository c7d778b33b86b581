// Stand-in for the Google Mobile Ads SDK's AdMob mediation adapter: only the key under which a request carries
// its AdMob extras (such as "npa" for non-personalised ads).
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
