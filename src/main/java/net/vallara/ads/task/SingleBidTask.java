/*
 * Runs one bid request for a placement as an AcbTask. On start it creates the vendor adapter,
 * possibly after a debug delay, and registers a bid listener that turns the vendor's result into
 * task success or failure. It then asks the adapter for a bid. If no adapter can be created, an
 * adapter_failed event is reported and the failure is signalled from a countdown timer rather than
 * at once. cancel stops that timer so no failure follows a cancel.
 */
package net.vallara.ads.task;

import android.content.Context;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

import net.vallara.ads.base.AdVendorAdapter;
import net.vallara.ads.base.AdErrorFactory;
import net.vallara.ads.base.AdBidder;
import net.vallara.ads.base.AdPlacement;
import net.vallara.ads.base.AdResult;
import net.vallara.ads.base.analytics.AdsEventReporter;
import net.vallara.ads.common.timer.CountdownTimer;
import net.vallara.ads.common.task.AcbTask;
import net.vallara.ads.common.task.TaskState;
import net.vallara.ads.common.util.AcbLog;
import net.vallara.ads.common.util.AdError2;

public class SingleBidTask extends AcbTask {

    // Delays the bid in debug mode when set to a positive value
    private static int debugDelayMillis = -1;

    private final AdPlacement placement;
    private final Context context;
    private AdVendorAdapter adapter;

    public SingleBidTask(Context context, AdPlacement placement) {
        this.placement = placement;
        this.context = context;
    }

    @Override
    protected void onStart() {
        AcbLog.log("[SingleBidTask:onStart]  " + placement.getDescription());

        if (AcbLog.isDebugging() && debugDelayMillis > 0) {
            // The Handler posts on the starting thread's Looper, and the state check skips the bid
            // if the task was canceled while waiting.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getState() != TaskState.CANCELED) {
                        runBid();
                    }
                }
            }, debugDelayMillis);
        } else {
            runBid();
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        // Stopping the timer keeps a pending create failure from calling notifyFailed on a
        // canceled task.
        if (fallbackTimer != null) {
            fallbackTimer.cancel();
            fallbackTimer = null;
        }
    }

    public AdVendorAdapter getAdapter() {
        return adapter;
    }

    private CountdownTimer fallbackTimer;
    private double bidPrice;

    protected void runBid() {

        // The created adapter must implement AdBidder, since it is cast below without a check;
        // getAdapter hands it to BidTaskWrapper on success.
        adapter = AdVendorAdapter.create(context, placement);
        if (adapter == null) {
            // The timer check means at most one fallback timer is started per task, even if runBid
            // runs again.
            if (fallbackTimer == null) {
                fallbackTimer = new CountdownTimer();
                fallbackTimer.start(new Runnable() {
                    @Override
                    public void run() {
                        Map<String, String> map = new HashMap<>();
                        map.put("placement_name", placement.getPlacementName());
                        map.put("vendor", placement.getVendor().getName());
                        AdsEventReporter.putIds(map, placement.getPlacementIds());
                        map.put("reason", "create_adapter_failed");
                        AdsEventReporter.reportRepeatedly("adapter_failed", map, placement.getReportLevel());
                        AdsEventReporter.reportToTrident("adapter_failed", placement);
                        // Fails with the factory error of code 11 once the event has been
                        // reported.
                        AdError2 error = AdErrorFactory.create(11);
                        AcbLog.log("[SingleBidTask:onStop]  " + placement.getDescription() + ", failed:  " + error);
                        notifyFailed(error);
                    }
                });
            }
            return;
        }
        ((AdBidder) adapter).setBidListener(new AdResult() {
            @Override
            public void onBidSucceeded(double price) {
                // The price is only logged here; LoadTaskWrapper.getPrice reads the bid from the
                // adapter instead.
                bidPrice = price;
                AcbLog.log("[SingleBidTask:onStop]  " + placement.getDescription() + ", bidPrice = " + bidPrice);
                notifySucceeded();
            }

            @Override
            public void onBidFailed(AdError2 error) {
                AcbLog.log("[SingleBidTask:onStop]  " + placement.getDescription() + ", failed:  " + error);
                notifyFailed(error);
            }
        });
        ((AdBidder) adapter).requestBid();
    }
}
