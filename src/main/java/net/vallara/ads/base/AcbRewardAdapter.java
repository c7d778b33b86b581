package net.vallara.ads.base;

import android.content.Context;

/**
 * Base of reward adapters; it adds nothing to AdVendorAdapter.
 */
public abstract class AcbRewardAdapter extends AdVendorAdapter {
    protected AcbRewardAdapter(Context context, AdPlacement placement) {
        super(context, placement);
    }
}
