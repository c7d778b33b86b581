// Stand-in for the Google Mobile Ads SDK's video options; the plain ads carry no video for them to shape.
package com.google.android.gms.ads;

public class VideoOptions {
    public static class Builder {
        /** setStartMuted. */
        public Builder a(boolean startMuted) {
            return this;
        }

        /** build. */
        public VideoOptions a() {
            return new VideoOptions();
        }
    }
}
