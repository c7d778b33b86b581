// Stand-in for the MoPub SDK's native request parameters: the assets wanted and the targeting keywords.
package com.mopub.nativeads;

import java.util.EnumSet;

public class RequestParameters {
    public enum NativeAdAsset {
        TITLE, TEXT, MAIN_IMAGE, CALL_TO_ACTION_TEXT, ICON_IMAGE
    }

    final EnumSet<NativeAdAsset> desiredAssets;
    final String keywords;

    private RequestParameters(Builder builder) {
        desiredAssets = builder.desiredAssets;
        keywords = builder.keywords;
    }

    public static class Builder {
        private EnumSet<NativeAdAsset> desiredAssets = EnumSet.allOf(NativeAdAsset.class);
        private String keywords;

        public Builder desiredAssets(EnumSet<NativeAdAsset> assets) {
            desiredAssets = EnumSet.copyOf(assets);
            return this;
        }

        public Builder keywords(String keywords) {
            this.keywords = keywords;
            return this;
        }

        public RequestParameters build() {
            return new RequestParameters(this);
        }
    }
}
