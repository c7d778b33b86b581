/*
 * Loads one MoPub static native ad for the first placement id and wraps it in a MopubNativeAd.
 * onLoad checks the placement ids and AdChecker on the calling thread, then posts to the main
 * handler. There it creates the MoPubNative loader with its network listener, builds request
 * parameters with the desired assets and any keywords, registers a static renderer and makes the
 * request. The listener ends the trace started just before the request, then reports either a
 * one-element ad list or a failure. release posts the loader's destruction to the same handler.
 */
package net.vallara.ads.adadapter.MopubNativeAdapter;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.StaticNativeAd;
import com.mopub.nativeads.ViewBinder;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.vallara.ads.adadapter.MopubSdkInitializer;
import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AdVendorAdapter;
import net.vallara.ads.base.AdErrorFactory;
import net.vallara.ads.base.AdKeywords;
import net.vallara.ads.base.AdPlacement;
import net.vallara.ads.base.AdChecker;
import net.vallara.ads.base.analytics.FirebasePerfTracer;
import net.vallara.ads.common.util.ThreadManager;
import net.vallara.ads.common.util.AcbLog;

public class MopubNativeAdapter extends AdVendorAdapter {

    /**
     * The loader is created and destroyed only inside runnables posted to the main handler.
     */
    private MoPubNative nativeAdLoader;
    /**
     * This is written just before makeRequest and read by both listener callbacks to end that
     * trace.
     */
    private String asyncRequestId;

    public MopubNativeAdapter(Context context, AdPlacement adPlacement) {
        super(context, adPlacement);
    }

    /**
     * Below API level 16 (JELLY_BEAN) this logs the required level and returns false.
     */
    public static boolean initSDK(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            AcbLog.error("Failed to Create Ad, The Android version wasn't supported! Mopub support version is " + Build.VERSION_CODES.JELLY_BEAN);
            return false;
        }
        return true;
    }

    public static void initializeSDK(Application context, Runnable runnable) {
        MopubSdkInitializer.initSdk(context, runnable, ThreadManager.getInstance().getMainHandler());
    }

    @Override
    protected boolean isSdkReady() {
        return MopubSdkInitializer.isInitialized();
    }

    @Override
    public void onSetup() {
        this.placement.setCacheOptions(60 * 60, 4, 1);
    }

    @Override
    public void onLoad() {
        if (this.placement.getPlacementIds().length <= 0) {
            AcbLog.error("Mopub adapter must have PlamentId");
            notifyLoadFailed(AdErrorFactory.create(15));
            return;
        }

        // Failures from the placement-id check and from AdChecker are reported at once, before
        // anything is posted.
        if (!AdChecker.canLoad(this.context, this.placement.getConfigMap())) {
            notifyLoadFailed(AdErrorFactory.create(14));
            return;
        }

        ThreadManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    MopubNativeAdapter.this.nativeAdLoader = new MoPubNative(MopubNativeAdapter.this.context, MopubNativeAdapter.this.placement.getPlacementIds()[0],
                            new MoPubNative.MoPubNativeNetworkListener() {
                                @Override
                                public void onNativeLoad(NativeAd nativeAd) {
                                    FirebasePerfTracer.endTrace(asyncRequestId);
                                    // Only StaticNativeAd results are accepted, because
                                    // MopubNativeAd reads its content from that type. A null ad or
                                    // any other base type fails with code 0.
                                    if (nativeAd != null && nativeAd.getBaseNativeAd() instanceof StaticNativeAd) {
                                        AcbLog.debug("MopubAdapter_TAG", "mopub nativead load success");
                                        MopubNativeAd mopubNativeAd = new MopubNativeAd(MopubNativeAdapter.this.placement,
                                                MopubNativeAdapter.this.context, nativeAd);

                                        List<AcbAd> ads = new ArrayList<>();
                                        ads.add(mopubNativeAd);
                                        MopubNativeAdapter.this.notifyLoaded(ads);
                                    } else {
                                        AcbLog.warn("onLoad().onNativeLoad() nativeAd null");
                                        MopubNativeAdapter.this.notifyLoadFailed(AdErrorFactory.create(0, "Expected StaticNativeAd but is not"));
                                    }
                                }

                                @Override
                                public void onNativeFail(NativeErrorCode nativeErrorCode) {
                                    FirebasePerfTracer.endTrace(asyncRequestId);
                                    // The failure text is the NativeErrorCode's string, tagged
                                    // with the placement's vendor name.
                                    MopubNativeAdapter.this.notifyLoadFailed(AdErrorFactory.create(MopubNativeAdapter.this.placement.getVendorName(), nativeErrorCode.toString()));
                                }
                            });
                } catch (Throwable th) {
                    // If the loader cannot be built, the runnable returns here, so no parameters
                    // are built and no request is made.
                    MopubNativeAdapter.this.notifyLoadFailed(AdErrorFactory.create(9, "Unexpected exception " + (th == null ? "exception=null" : Log.getStackTraceString(th))));
                    return;
                }

                // The request asks for exactly these five assets, which match what the
                // MopubNativeAd getters return.
                EnumSet<RequestParameters.NativeAdAsset> desiredAssets = EnumSet.of(RequestParameters.NativeAdAsset.TITLE,
                        RequestParameters.NativeAdAsset.TEXT, RequestParameters.NativeAdAsset.MAIN_IMAGE,
                        RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT, RequestParameters.NativeAdAsset.ICON_IMAGE);

                RequestParameters.Builder builder = new RequestParameters.Builder().desiredAssets(desiredAssets);

                String keywords = AdKeywords.format(MopubNativeAdapter.this.placement.getKeywords());
                // Keywords are attached only when the formatted string is neither null nor "".
                if (!TextUtils.isEmpty(keywords)) {
                    AcbLog.info("MopubNative", "keywords" + keywords);
                    builder.keywords(keywords);
                }

                RequestParameters parameters = builder.build();

                MopubNativeAdapter.this.nativeAdLoader.registerAdRenderer(new MoPubStaticNativeAdRenderer(new ViewBinder.Builder(0).build()));

                try {
                    // markLoadStart and the trace both come before makeRequest; an exception
                    // thrown by the request becomes failure code 9, with the stack trace in the
                    // message.
                    MopubNativeAdapter.this.markLoadStart();
                    MopubNativeAdapter.this.asyncRequestId = FirebasePerfTracer.startTrace("adapter_request_async", "vendor", "MOPUBNATIVE");
                    MopubNativeAdapter.this.nativeAdLoader.makeRequest(parameters);
                } catch (Exception e) {
                    MopubNativeAdapter.this.notifyLoadFailed(AdErrorFactory.create(9,
                            "Unexpected exception " + (e == null ? "exception=null" : Log.getStackTraceString(e))));
                }
            }
        });
    }

    @Override
    public void release() {
        super.release();
        // super.release runs first. The destroy is queued on the main handler behind any load
        // runnable already posted, and nulling the field makes a repeated release do nothing
        // further.
        ThreadManager.getInstance().getMainHandler().post(new Runnable() {
            public void run() {
                if (MopubNativeAdapter.this.nativeAdLoader != null) {
                    MopubNativeAdapter.this.nativeAdLoader.destroy();
                    MopubNativeAdapter.this.nativeAdLoader = null;
                }
            }
        });
    }
}
