package net.vallara.ads.interstitialad.NativeInterstitial.UI;

/**
 * A named look for native ads shown as interstitials, kept per placement by InterstitialAdManager.
 */
public class NativeUiStyle {
}
