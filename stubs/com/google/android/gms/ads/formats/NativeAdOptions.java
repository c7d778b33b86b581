// Stand-in for the Google Mobile Ads SDK's native ad options; the plain ads have no images, AdChoices badge or
// video for them to shape.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.VideoOptions;

public class NativeAdOptions {
    public static class Builder {
        /** setReturnUrlsForImageAssets. */
        public Builder b(boolean returnUrls) {
            return this;
        }

        /** setImageOrientation. */
        public Builder a(int orientation) {
            return this;
        }

        /** setAdChoicesPlacement. */
        public Builder b(int placement) {
            return this;
        }

        /** setVideoOptions. */
        public Builder a(VideoOptions options) {
            return this;
        }

        /** build. */
        public NativeAdOptions a() {
            return new NativeAdOptions();
        }
    }
}
