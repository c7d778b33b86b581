package net.vallara.ads.base;

import android.content.Context;

/**
 * Base of interstitial adapters; it adds nothing to AdVendorAdapter.
 */
public abstract class AcbInterstitialAdapter extends AdVendorAdapter {
    protected AcbInterstitialAdapter(Context context, AdPlacement placement) {
        super(context, placement);
    }
}
