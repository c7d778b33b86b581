// Stand-in for the Google Mobile Ads SDK's ad request: its network extras and content URL; the plain ad served
// for it names the unit and the content and says whether it is non-personalised.
package com.google.android.gms.ads;

import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;

import java.util.HashMap;
import java.util.Map;

public class AdRequest {
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NO_FILL = 3;

    protected final Map<Class<?>, Bundle> networkExtras = new HashMap<>();
    protected String contentUrl;

    protected AdRequest() {
    }

    /** The text of the plain ad served for this request on the unit. */
    public String adText(String adUnitId) {
        Bundle admob = networkExtras.get(AdMobAdapter.class);
        boolean npa = admob != null && "1".equals(admob.getString("npa"));
        return "Google ad · " + adUnitId + (contentUrl == null ? "" : " · for " + contentUrl)
                + (npa ? " · non-personalised" : "");
    }

    public static class Builder {
        private final AdRequest request = new AdRequest();

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            request.networkExtras.put(adapterClass, extras);
            return this;
        }

        /** The plain service serves every device the same ads. */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public Builder setContentUrl(String url) {
            request.contentUrl = url;
            return this;
        }

        public AdRequest build() {
            return request;
        }
    }
}
