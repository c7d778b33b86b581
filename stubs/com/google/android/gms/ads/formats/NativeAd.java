// Stand-in for the Google Mobile Ads SDK's native ad: a plain text ad (headline, body, call to action; no
// images) whose first binding to an ad view is its impression and a tap on a bound view its click.
package com.google.android.gms.ads.formats;

import android.net.Uri;

import com.google.android.gms.ads.AdListener;

import java.util.Collections;
import java.util.List;

public abstract class NativeAd {
    private final CharSequence headline;
    private final CharSequence body;
    private final CharSequence callToAction;
    private final AdListener listener;
    private boolean impressionRecorded;
    private boolean destroyed;

    NativeAd(CharSequence headline, CharSequence body, CharSequence callToAction, AdListener listener) {
        this.headline = headline;
        this.body = body;
        this.callToAction = callToAction;
        this.listener = listener;
    }

    public CharSequence getHeadline() {
        return headline;
    }

    public List<Image> getImages() {
        return Collections.emptyList();
    }

    public CharSequence getBody() {
        return body;
    }

    public CharSequence getCallToAction() {
        return callToAction;
    }

    void recordImpression() {
        if (!destroyed && !impressionRecorded) {
            impressionRecorded = true;
            listener.onAdImpression();
        }
    }

    void performClick() {
        if (!destroyed) {
            listener.onAdClicked();
            listener.onAdOpened();
            listener.onAdLeftApplication();
        }
    }

    public void destroy() {
        destroyed = true;
    }

    public abstract static class Image {
        public abstract Uri getUri();
    }
}
