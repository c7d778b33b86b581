// Stand-in for the Google Mobile Ads SDK's video controller of a native ad: the plain ads carry no video.
package com.google.android.gms.ads;

public class VideoController {
    public boolean hasVideoContent() {
        return false;
    }
}
