/*
 * Loads a MoPub banner either through the first sub-adapter, when any are set, or directly with a
 * MoPubView. On the direct path loadBanner checks AdChecker, then on the main thread builds the
 * view with auto-refresh off and optional keywords, starts a perf trace and loads. On success the
 * listener posts a step that wraps the view in a MopubBannerAd, nulls the field so destroy no
 * longer owns it, and reports a one-element list. setSubAdapters, onLoadSucceeded and onLoadFailed
 * are public entry points that forward results produced outside this class to the notify methods.
 * destroy tears down every sub-adapter, posts view cleanup, then calls the base destroy.
 */
package net.vallara.ads.adadapter.MopubBannerAdapter;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.adadapter.MopubSdkInitializer;
import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbExpressAdapter;
import net.vallara.ads.base.AdChecker;
import net.vallara.ads.base.AdErrorFactory;
import net.vallara.ads.base.AdKeywords;
import net.vallara.ads.base.AdPlacement;
import net.vallara.ads.base.AdPlacementConfig;
import net.vallara.ads.base.AdVendorAdapter;
import net.vallara.ads.base.analytics.FirebasePerfTracer;
import net.vallara.ads.common.util.AdError2;
import net.vallara.ads.common.util.AcbLog;
import net.vallara.ads.common.util.ThreadManager;

public class MopubBannerAdapter extends AcbExpressAdapter {
    private static final String TAG = "MopubBannerAdapter";
    private MoPubView mopubView;
    /**
     * When non-empty, load uses only index 0; destroy tears down every entry.
     */
    private List<AdVendorAdapter> subAdapters;
    private String requestId;

    public MopubBannerAdapter(Context context, AdPlacement adPlacement) {
        super(context, adPlacement);
        // The cast requires the placement to be an AdPlacementConfig; any other AdPlacement throws
        // ClassCastException here.
        MopubSdkInitializer.loadBidding(context, (AdPlacementConfig) adPlacement, this);
    }

    public static boolean initSDK(Context context) {
        // JELLY_BEAN is API level 16, the minimum accepted here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            AcbLog.error(TAG, "Failed to Create Ad, The Android version wasn't supported! Mopub support version is 16");
            return false;
        }
        return true;
    }

    public static void initializeSDK(Application app, Runnable onInitializedCallback) {
        // Initialization is delegated, passing the main handler along with the caller's callback.
        MopubSdkInitializer.initSdk(app, onInitializedCallback, ThreadManager.getInstance().getMainHandler());
    }

    private void loadBanner() {
        // A placement rejected by AdChecker fails with code 14 before any view is created.
        if (!AdChecker.canLoad(this.context, adPlacement.getConfigMap())) {
            notifyLoadFailed(AdErrorFactory.create(14));
            return;
        }
        ThreadManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    mopubView = new MoPubView(context);
                    mopubView.setAdUnitId(adPlacement.getPlacementIds()[0]);
                    // Auto-refresh is off so the view does not reload itself after it has been
                    // handed to a MopubBannerAd.
                    mopubView.setAutorefreshEnabled(false);
                    String keywords = AdKeywords.format(adPlacement.getKeywords());
                    // Keywords are applied only when the formatted string is non-empty.
                    if (!TextUtils.isEmpty(keywords)) {
                        AcbLog.info("MopubBanner", "keywords" + keywords);
                        mopubView.setKeywords(keywords);
                    }
                    markLoadStart();
                    requestId = FirebasePerfTracer.startTrace("adapter_request_async", "vendor", "MOPUBBANNER");
                    mopubView.loadAd();
                    mopubView.setBannerAdListener(createBannerAdListener());
                } catch (Throwable e) {
                    // Throwable is caught, not just Exception, and reported as code 9 with the
                    // stack trace.
                    notifyLoadFailed(AdErrorFactory.create(9, "Unexpected exception " + (e == null ? "exception=null" : Log.getStackTraceString(e))));
                }
            }
        });
    }

    public void setSubAdapters(List<AdVendorAdapter> subAdapters) {
        this.subAdapters = subAdapters;
    }

    public void onLoadFailed(AdError2 error) {
        notifyLoadFailed(error);
    }

    @Override
    protected boolean isSdkReady() {
        return MopubSdkInitializer.isInitialized();
    }

    @Override
    public void configure() {
        // Cache settings for this placement; the argument meanings are defined by setCacheOptions.
        adPlacement.setCacheOptions(3600, 20, 5);
    }

    public void onLoadSucceeded(List<AcbAd> ads) {
        notifyLoaded(ads);
    }

    @Override
    public void load() {
        // An empty placement ID array fails with code 15 before either loading path runs.
        if (adPlacement.getPlacementIds().length <= 0) {
            AcbLog.error(TAG, "onLoad() must have plamentId");
            notifyLoadFailed(AdErrorFactory.create(15));
            return;
        }

        // With sub-adapters, only the first is loaded and this adapter creates no MoPubView of its
        // own.
        if (hasSubAdapters()) {
            if (subAdapters.size() > 0) {
                AdVendorAdapter subAdapter = subAdapters.get(0);
                subAdapter.load();
            } else {
                notifyLoadFailed(AdErrorFactory.create(17));
            }
            return;
        }

        loadBanner();
    }

    @Override
    public void destroy() {
        if (subAdapters != null) {
            for (int i = 0; i < subAdapters.size(); i++) {
                AdVendorAdapter adAdapter = subAdapters.get(i);
                adAdapter.destroy();
            }
        }

        // Only a view still owned by the adapter, meaning not yet delivered, is destroyed; the
        // cleanup runs later on the main thread.
        ThreadManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (mopubView != null) {
                    mopubView.setBannerAdListener(null);
                    mopubView.destroy();
                    mopubView = null;
                }
            }
        });
        // The base destroy runs at once, before the posted view cleanup has executed.
        super.destroy();
    }

    public boolean hasSubAdapters() {
        return subAdapters != null && !subAdapters.isEmpty();
    }

    protected MoPubView.BannerAdListener createBannerAdListener() {
        return new MoPubView.BannerAdListener() {

            @Override
            public void onBannerExpanded(MoPubView banner) {
            }

            @Override
            public void onBannerLoaded(MoPubView banner) {
                FirebasePerfTracer.endTrace(requestId);
                // The wrap and notifyLoaded run in a posted step, so destroy may have cleared the
                // field in between.
                ThreadManager.getInstance().getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // A null field means the view was already destroyed by destroy or already
                        // delivered, so failure code 0 is reported instead.
                        if (mopubView != null) {
                            List<AcbAd> acbAds = new ArrayList<AcbAd>();
                            acbAds.add(new MopubBannerAd(adPlacement, mopubView));
                            // Nulling the field passes ownership to the MopubBannerAd, whose
                            // doRelease destroys the view instead of this adapter.
                            mopubView = null;
                            notifyLoaded(acbAds);
                        } else {
                            notifyLoadFailed(AdErrorFactory.create(0, "Already cancelled, MoPubView is null"));
                        }
                    }
                });
            }

            @Override
            public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
                FirebasePerfTracer.endTrace(requestId);
                // The failure message is built from the placement's vendor name and the MoPub
                // error code's string form.
                notifyLoadFailed(AdErrorFactory.create(adPlacement.getVendorName(), errorCode.toString()));
            }

            @Override
            public void onBannerCollapsed(MoPubView banner) {
            }

            // Clicks are not handled here; once delivered, MopubBannerAd installs its own
            // listener, which forwards them.
            @Override
            public void onBannerClicked(MoPubView banner) {
            }
        };
    }
}
