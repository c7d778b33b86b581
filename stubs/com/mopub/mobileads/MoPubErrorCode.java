// Stand-in for the MoPub SDK's banner and interstitial error codes.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL
}
