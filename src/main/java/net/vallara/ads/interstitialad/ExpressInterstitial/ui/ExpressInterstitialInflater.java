/*
 * Builds the on-screen view for an express interstitial ad. It inflates the layout chosen by an
 * ExpressEffect and places the ad's content view inside that layout's content container. If the
 * layout has a close button, that button finishes the hosting activity. ExpressEffect maps a
 * case-insensitive name to a layout resource and falls back to EXPRESS_1 for unknown names.
 */
package net.vallara.ads.interstitialad.ExpressInterstitial.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Locale;

import net.vallara.ads.R;
import net.vallara.ads.interstitialad.ExpressInterstitial.ExpressInterstitialAd;

public class ExpressInterstitialInflater {

    public static View inflateView(Activity activity, ViewGroup parent, ExpressEffect effect, ExpressInterstitialAd expressInterstitialAd) {
        // attachToRoot is false, so parent only supplies layout params and the caller must add the
        // returned view itself.
        ViewGroup viewLayout = (ViewGroup) LayoutInflater.from(activity).inflate(effect.getLayoutId(), parent, false);

        View contentView = expressInterstitialAd.getContentProvider().createView(activity);
        // Every effect layout must contain R.id.content_view; otherwise findViewById returns null
        // and the next addView throws.
        ViewGroup contentLayout = (ViewGroup) viewLayout.findViewById(R.id.content_view);
        contentLayout.addView(contentView);

        TextView closeBtn = (TextView) viewLayout.findViewById(R.id.close_btn);
        // The close button is optional; a layout without one gets no close handling here.
        if (closeBtn != null) {
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.finish();
                }
            });
        }
        return viewLayout;
    }

    public static enum ExpressEffect {
        EXPRESS_1(R.layout.acb_express_interstitial_effect_1),
        EXPRESS_2(R.layout.acb_express_interstitial_effect_2);

        /**
         * Filled once in the static block. Each key is the constant's name lower-cased, e.g.
         * EXPRESS_2 becomes "express_2".
         */
        private static final HashMap<String, ExpressEffect> layoutByName = new HashMap<String, ExpressEffect>();

        static {
            for (ExpressEffect effect : ExpressEffect.values())
                layoutByName.put(effect.toString().toLowerCase(Locale.ENGLISH), effect);
        }

        private int layoutId;

        private ExpressEffect(int layoutId) {
            this.layoutId = layoutId;
        }

        public static ExpressEffect fromName(String layoutName) {
            // The lookup ignores case: "Express_2" finds EXPRESS_2, while "express_9" finds
            // nothing and yields EXPRESS_1. Locale.ENGLISH keeps lower-casing independent of the
            // device locale. A null name throws here.
            ExpressEffect effect = layoutByName.get(layoutName.toLowerCase(Locale.ENGLISH));
            if (effect == null) {
                effect = EXPRESS_1;
            }
            return effect;
        }

        public int getLayoutId() {
            return this.layoutId;
        }
    }
}
