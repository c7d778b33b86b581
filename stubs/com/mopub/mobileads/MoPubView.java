// Stand-in for the MoPub SDK's banner view: loads a plain text ad for its unit and keywords (no-fill for a unit
// the network has no ads for); a tap on the loaded ad is its click. The plain ads never refresh.
package com.mopub.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.mopub.common.MoPub;

public class MoPubView extends TextView {
    private String adUnitId;
    private String keywords;
    private BannerAdListener listener;

    public MoPubView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Empty: in the MoPub SDK this turns periodic refresh on or off, but this stub's ads never
     * refresh.
     */
    public void setAutorefreshEnabled(boolean enabled) {
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public void setBannerAdListener(BannerAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!MoPub.hasAdUnit(adUnitId)) {
                if (listener != null) {
                    listener.onBannerFailed(this, MoPubErrorCode.NO_FILL);
                }
                return;
            }
            setText(MoPub.adText(adUnitId, keywords));
            setOnClickListener(v -> {
                if (listener != null) {
                    listener.onBannerClicked(this);
                }
            });
            if (listener != null) {
                listener.onBannerLoaded(this);
            }
        });
    }

    public void destroy() {
        listener = null;
        setOnClickListener(null);
        setText(null);
    }

    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);

        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

        void onBannerClicked(MoPubView banner);

        void onBannerExpanded(MoPubView banner);

        void onBannerCollapsed(MoPubView banner);
    }
}
