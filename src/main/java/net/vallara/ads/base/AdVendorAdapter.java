package net.vallara.ads.base;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.common.timer.CountdownTimer;
import net.vallara.ads.common.util.AcbLog;
import net.vallara.ads.common.util.AdError2;
import net.vallara.ads.common.util.MapUtils;

/**
 * Loads the ads of one vendor unit. create() finds the adapter class from the unit's vendor
 * name, net.vallara.ads.adadapter.(Vendor)Adapter.(Vendor)Adapter, if its SDK can run here
 * (initSDK). load() runs the subclass's load hook, which reports exactly once through the
 * notify methods.
 */
public abstract class AdVendorAdapter {

    public interface LoadListener {
        void onLoadFinished(AdVendorAdapter adapter, List<AcbAd> ads, AdError2 error);
    }

    protected final Context context;
    protected final AdPlacement placement;
    /**
     * The same object as placement.
     */
    protected final AdPlacement adPlacement;
    /**
     * A bidding adapter's timer: its bid's timeout, then its held bid's expiry.
     */
    protected CountdownTimer countdownTimer;
    /**
     * Cleared on the first outcome and on destroy, so at most one result reaches the listener.
     */
    private LoadListener loadListener;
    /**
     * Stays -1 until markLoadStart; the finish log then shows -1 ms.
     */
    private long loadStartTime = -1;

    protected AdVendorAdapter(Context context, AdPlacement placement) {
        this.context = context;
        this.placement = placement;
        this.adPlacement = placement;
    }

    /**
     * Null when the vendor has no adapter here, its SDK can't run, or the adapter fails to build.
     */
    public static AdVendorAdapter create(Context context, AdPlacement placement) {
        String vendor = placement.getVendorName();
        if (vendor == null || vendor.isEmpty()) {
            return null;
        }
        // Only the first letter is upper-cased. "facebookNative" gives
        // net.vallara.ads.adadapter.FacebookNativeAdapter.FacebookNativeAdapter.
        String name = Character.toUpperCase(vendor.charAt(0)) + vendor.substring(1) + "Adapter";
        try {
            Class<?> adapterClass = Class.forName("net.vallara.ads.adadapter." + name + "." + name);
            // initSDK must be a static method returning Boolean. false means no adapter is built.
            if (!(Boolean) adapterClass.getMethod("initSDK", Context.class).invoke(null, context)) {
                return null;
            }
            // The adapter needs a public (Context, AdPlacement) constructor.
            AdVendorAdapter adapter = (AdVendorAdapter) adapterClass.getConstructor(Context.class, AdPlacement.class)
                    .newInstance(context, placement);
            adapter.configure();
            return adapter;
        } catch (Throwable e) {
            AcbLog.error("AcbAdAdapter", "create " + name + " failed: " + e);
            return null;
        }
    }

    public Context getContext() {
        return context;
    }

    public AdPlacement getPlacement() {
        return placement;
    }

    public void setLoadListener(LoadListener listener) {
        loadListener = listener;
    }

    /**
     * Applies the adapter's defaults to its unit.
     */
    public void configure() {
        onSetup();
    }

    public void onSetup() {
    }

    /**
     * Loads once the vendor's SDK is ready: an adapter with initializeSDK(Application, Runnable)
     * starts it first; a SDK still not ready fails the load with error 22.
     */
    public void load() {
        if (isSdkReady()) {
            loadAd();
            return;
        }
        // The readiness callback may come on any thread; posting runs loadAd on the main thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        try {
            // Looked up on the concrete adapter class and invoked as static. When the method is
            // absent, the load fails with 22.
            getClass().getMethod("initializeSDK", Application.class, Runnable.class).invoke(null,
                    (Application) context.getApplicationContext(), new Runnable() {
                        @Override
                        public void run() {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Readiness is checked again, so an initialization that ends
                                    // without a ready SDK fails with 22.
                                    if (isSdkReady()) {
                                        loadAd();
                                    } else {
                                        notifyLoadFailed(AdErrorFactory.create(22));
                                    }
                                }
                            });
                        }
                    });
        } catch (Throwable e) {
            notifyLoadFailed(AdErrorFactory.create(22));
        }
    }

    protected boolean isSdkReady() {
        return true;
    }

    public void loadAd() {
        onLoad();
    }

    public void onLoad() {
    }

    /**
     * Stops the adapter; nothing is reported after it.
     */
    public void release() {
        cancel();
    }

    public void cancel() {
        destroy();
    }

    /**
     * Dropping the listener is what keeps released adapters from reporting.
     */
    public void destroy() {
        loadListener = null;
    }

    /**
     * Stops the timer of an earlier bid before a new one.
     */
    protected void cancelPendingRequest() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
    }

    /**
     * How long a bid may take: the unit's "bidTimeout" in milliseconds, 5 s by default.
     */
    protected long getTimeout() {
        // A value in milliseconds; 3000 gives a 3 s bid timeout.
        return MapUtils.getInt(placement.getConfigMap(), 5000, "bidTimeout");
    }

    public void markLoadStart() {
        loadStartTime = System.currentTimeMillis();
    }

    protected void notifyLoaded(List<? extends AcbAd> ads) {
        // Copies the list into a List<AcbAd> for the listener.
        finish(new ArrayList<AcbAd>(ads), null);
    }

    protected void notifyLoadFailed(AdError2 error) {
        finish(null, error);
    }

    private void finish(List<AcbAd> ads, AdError2 error) {
        // The listener is taken and cleared before it is called, so a second notify, even one from
        // inside the callback, reaches no one.
        LoadListener listener = loadListener;
        loadListener = null;
        AcbLog.debug("AcbAdAdapter", placement.getDescription() + " finished in "
                + (loadStartTime < 0 ? -1 : System.currentTimeMillis() - loadStartTime) + " ms, error " + error);
        if (listener != null) {
            listener.onLoadFinished(this, ads, error);
        }
    }
}
