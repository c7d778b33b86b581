package net.vallara.ads.base;

import android.content.Context;

/**
 * Base of express adapters; it adds nothing to AdVendorAdapter.
 */
public abstract class AcbExpressAdapter extends AdVendorAdapter {
    protected AcbExpressAdapter(Context context, AdPlacement placement) {
        super(context, placement);
    }
}
