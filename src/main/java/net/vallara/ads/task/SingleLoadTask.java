/*
 * Runs one ad load for a placement as an AcbTask, either creating the vendor adapter or using one
 * passed in. runLoad sets a load listener that stores the ads and signals success, or signals the
 * error, and then drops the adapter reference. The load call runs inside a systrace section; an
 * exception it throws is sent to Crashlytics and turned into a failure. When no adapter can be
 * created, an adapter_failed event is reported and failure is signalled from a countdown timer.
 * cancel releases any adapter still held and stops that timer.
 */
package net.vallara.ads.task;

import android.content.Context;
import android.os.Handler;
import android.support.v4.os.TraceCompat;

import com.crashlytics.android.core.CrashlyticsCore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AdVendorAdapter;
import net.vallara.ads.base.AdErrorFactory;
import net.vallara.ads.base.AdPlacement;
import net.vallara.ads.base.analytics.AdsEventReporter;
import net.vallara.ads.common.timer.CountdownTimer;
import net.vallara.ads.common.task.AcbTask;
import net.vallara.ads.common.task.TaskState;
import net.vallara.ads.common.util.AcbLog;
import net.vallara.ads.common.util.AdError2;

public class SingleLoadTask extends AcbTask {

    // Delays the load in debug mode when set to a positive value
    private static int debugDelayMillis = -1;

    private final AdPlacement placement;
    private final Context context;
    private AdVendorAdapter adapter;

    public SingleLoadTask(Context context, AdPlacement placement) {
        this.placement = placement;
        this.context = context;
    }

    /**
     * Placement and context are read from the adapter, which must be non-null; runLoad then reuses
     * this adapter instead of creating one.
     */
    public SingleLoadTask(AdVendorAdapter adapter){
        this.adapter = adapter;
        this.placement = adapter.getPlacement();
        this.context = adapter.getContext();
    }

    @Override
    protected void onStart() {
        AcbLog.log("[SingleLoadTask:onStart]  " + placement.getDescription());

        if (AcbLog.isDebugging() && debugDelayMillis > 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Skips the load if the task was canceled during the delay; the Handler posts
                    // on the starting thread's Looper.
                    if (getState() != TaskState.CANCELED) {
                        runLoad();
                    }
                }
            }, debugDelayMillis);
        } else {
            runLoad();
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        // Only an adapter still held is released. The load listener nulls the field once a result
        // arrives, so cancel does not release an adapter whose result has come in.
        if (adapter != null) {
            adapter.release();
            adapter = null;
        }

        if (fallbackTimer != null) {
            fallbackTimer.cancel();
            fallbackTimer = null;
        }
    }

    private CountdownTimer fallbackTimer;
    /**
     * Null until a load succeeds, and still null after a success in which the adapter passed
     * neither ads nor an error.
     */
    protected List<AcbAd> ads;

    public List<AcbAd> getAds() {
        return ads;
    }

    protected void runLoad() {

        if (adapter == null) {
            adapter = AdVendorAdapter.create(context, placement);
        }
        if (adapter == null) {
            // At most one fallback timer per task, even if runLoad is entered again.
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
                        AdError2 error = AdErrorFactory.create(11);
                        AcbLog.log("[SingleLoadTask:onStop]  " + placement.getDescription() + ", failed:  " + error);
                        // Fails with a fresh factory error of code 11; the error built above is
                        // used only for the log line.
                        notifyFailed(AdErrorFactory.create(11));
                    }
                });
            }
            return;
        }
        // The listener is set before load, so a result delivered during the call is not missed.
        adapter.setLoadListener(new AdVendorAdapter.LoadListener() {

            @Override
            public void onLoadFinished(AdVendorAdapter vendor, List<AcbAd> loadedAds, AdError2 error) {
                AcbLog.log("[SingleLoadTask:onStop]  "
                        + (loadedAds != null && loadedAds.size() > 0
                        ? placement.getDescription() + ") loaded " + loadedAds.size() + " ads"
                        : placement.getDescription() + ", failed:  " + error));
                // An error wins even when ads came with it. A null error counts as success even
                // when the list is null or empty.
                if (error != null) {
                    notifyFailed(error);
                } else {
                    ads = loadedAds;
                    notifySucceeded();
                }
                // Dropping the reference hands the adapter off, so a later cancel does not release
                // it.
                adapter = null;
            }
        });

        // The section name comes from the runtime class, so subclasses trace under their own name.
        // endSection in the finally keeps begin and end paired.
        TraceCompat.beginSection("Trace#2" + getClass().getSimpleName());
        try {
            adapter.load();
        } catch (Exception e) {
            try {
                CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable ignored) {
                // failures while reporting are ignored
            }
            // Only Exception is caught here. A failure while reporting to Crashlytics is
            // swallowed, so the task still fails with the factory error of code 9 and the
            // exception text.
            notifyFailed(AdErrorFactory.create(9, e.toString()));
        } finally {
            TraceCompat.endSection();
        }
    }





}
