// Stand-in for Facebook Audience Network (an ad service that can't be reached here): a native ad's events.
package com.facebook.ads;

public interface NativeAdListener extends AdListener {
    void onMediaDownloaded(Ad ad);
}
