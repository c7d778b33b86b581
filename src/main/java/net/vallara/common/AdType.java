package net.vallara.common;

/**
 * The ad formats the user gate is asked about.
 */
public enum AdType {
    /**
     * Declaration order sets ordinal() and values(), so add new formats last.
     */
    EXPRESS,
    NATIVE,
    REWARDED_VIDEO,
    INTERSTITIAL
}
