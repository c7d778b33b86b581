/*
 * Wraps a SingleBidTask for one placement and turns its outcome into a single BidCallback call. On
 * success the call carries the bidding adapter; on failure it carries null. The listener is
 * cleared after it fires and on cancel, so it is called at most once and never after a cancel.
 */
package net.vallara.ads.task;

import android.content.Context;

import net.vallara.ads.base.AdVendorAdapter;
import net.vallara.ads.base.AdPlacement;
import net.vallara.ads.common.task.TaskWrapper;
import net.vallara.ads.common.util.AdError2;

public class BidTaskWrapper extends TaskWrapper {

    private AdPlacement placement;

    protected BidTaskWrapper(Context context, AdPlacement placement) {
        super(new SingleBidTask(context, placement));
        this.placement = placement;
    }

    public interface BidCallback {
        void onBidResult(BidTaskWrapper task, AdError2 error, AdVendorAdapter adapter);
    }

    private BidCallback listener;

    public void setListener(BidCallback listener) {
        this.listener = listener;
    }

    @Override
    protected void onFailed(AdError2 error) {
        if (listener != null) {
            listener.onBidResult(this, error, null);
            // Cleared after the call, so a later onSucceeded or onFailed cannot report a second
            // result.
            listener = null;
        }

        super.onFailed(error);
    }

    @Override
    public void cancel() {
        if (listener != null) {
            listener = null;
        }

        super.cancel();
    }

    @Override
    protected void onSucceeded() {
        if (listener != null) {
            listener.onBidResult(this, null, ((SingleBidTask) getTask()).getAdapter());
            listener = null;
        }

        super.onSucceeded();
    }

    public AdPlacement getPlacement() {
        return placement;
    }
}
