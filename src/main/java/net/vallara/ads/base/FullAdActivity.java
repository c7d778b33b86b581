/*
 * Full-screen activity that shows one native ad handed over through the static pendingAd slot.
 * onCreate takes and clears the slot, wires the close button and the ad's close listener to
 * finish, then renders the ad into the root container. onDestroy notifies the ad's full-ad
 * callback, then unregisters and releases the ad.
 */
package net.vallara.ads.base;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import net.vallara.ads.R;
import net.vallara.ads.base.nativeview.NativeFullAdViews;
import net.vallara.ads.common.util.AcbLog;

public class FullAdActivity extends Activity {

    /**
     * Read once in onCreate and cleared there, so a stored ad is picked up by only one activity
     * instance.
     */
    static NativeAd2 pendingAd;

    private NativeAd2 ad;
    private LinearLayout container;

    protected void renderAd(){
        if(ad == null) return;

        // clear views...
        container.removeAllViews();
        View view = NativeFullAdViews.createFullView(this, container, ad);
        container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AcbLog.debug("FullAdActivity", this + " onCreate");

        ad = pendingAd;
        pendingAd = null;

        // No title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_native_full_ads);

        container = (LinearLayout) findViewById(R.id.root_view);
        View closeBtn = findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // With no ad, the screen shows only the layout with its working close button.
        if(ad == null) return;

        ad.setCloseListener(new NativeAd2.CloseListener() {
            @Override
            public void onAdClosed(AcbAd ad) {
                finish();
            }
        });

        renderAd();
    }

    @Override
    protected void onDestroy() {
        AcbLog.debug("FullAdActivity", this + " onDestory");

        // The order is callback, then unregister, then release. Nulling the field makes any later
        // renderAd a no-op.
        if(ad != null) {
            if (ad.getFullAdCallback() != null) {
                ad.getFullAdCallback().onAdDestroyed(ad);
            }
            ad.unregisterViews();
            ad.release();
            ad = null;
        }

        super.onDestroy();
    }
}
