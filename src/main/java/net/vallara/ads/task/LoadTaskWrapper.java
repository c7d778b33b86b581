/*
 * Wraps a SingleLoadTask and reports its outcome once through LoadCallback: the loaded ads on
 * success, or the error on failure. It can be built from a placement, leaving the task to create
 * the adapter, or from an existing adapter, whose placement it adopts. getPrice ranks the task by
 * the adapter's bid when that adapter is a bidder, and otherwise by the placement's CPM.
 */
package net.vallara.ads.task;

import android.content.Context;

import java.util.List;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AdVendorAdapter;
import net.vallara.ads.base.AdBidder;
import net.vallara.ads.base.AdPlacement;
import net.vallara.ads.common.task.TaskWrapper;
import net.vallara.ads.common.util.AdError2;

public class LoadTaskWrapper extends TaskWrapper {

    private AdPlacement placement;
    /**
     * Set only by the adapter constructor and left null by the placement constructor, so for
     * placement-built tasks getPrice uses the placement CPM.
     */
    private AdVendorAdapter adapter;

    protected LoadTaskWrapper(Context context, AdPlacement placement) {
        super(new SingleLoadTask(context, placement));
        this.placement = placement;
    }

    protected LoadTaskWrapper(AdVendorAdapter adapter){
        super(new SingleLoadTask(adapter));
        this.placement = adapter.getPlacement();
        this.adapter = adapter;
    }

    public interface LoadCallback {
        void onLoadResult(LoadTaskWrapper task,
                                 List<AcbAd> ads,
                                 AdError2 error);
    }

    private LoadCallback listener;

    public void setListener(LoadCallback listener) {
        this.listener = listener;
    }

    @Override
    protected void onFailed(AdError2 error) {
        if (listener!= null) {
            listener.onLoadResult(this, null, error);
            listener = null;
        }

        super.onFailed(error);
    }

    @Override
    public void cancel() {
        if (listener != null) {
            // Dropping the listener first means a task canceled mid-load reports nothing to the
            // caller.
            listener = null;
        }

        super.cancel();
    }

    @Override
    protected void onSucceeded() {
        if (listener != null) {
            listener.onLoadResult(this, ((SingleLoadTask) getTask()).getAds(), null);
            listener = null;
        }

        super.onSucceeded();
    }

    public AdPlacement getPlacement() {
        return placement;
    }

    /**
     * Example: an AdBidder adapter with bid price 1.25 gives 1.25f, while a placement-built task
     * with CPM 0.8 gives 0.8f.
     */
    public float getPrice() {
        if (adapter == null || !(adapter instanceof AdBidder)) {
            return placement.getCpm();
        }else {
            return (float) ((AdBidder) adapter).getBidPrice();
        }
    }

}
