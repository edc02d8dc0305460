/*
 * Wraps one AdMob banner AdView: loadBanner builds the view, starts a request and adds it to the
 * given frame, which is made visible only once an ad loads, while a failed load only logs. pause,
 * resume and destroy pass the host's lifecycle on to that view, and each does nothing before
 * loadBanner or after destroy because it checks the field for null first.
 */
package com.dortevia.autoredial;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class BannerAd {

    /**
     * Null until loadBanner runs and null again after destroy, which is why every other method
     * tests it before use.
     */
    private AdView adView;

    public void pause() {
        if (adView != null) {
            adView.pause();
        }
    }

    public void loadBanner(Context context, FrameLayout frame) {
        AdRequest adRequest = new AdRequest.Builder().build();

        adView = new AdView(context);
        adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID"); // ad mob banner
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.loadAd(adRequest);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Logger.d2("onAdLoaded");
                frame.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                Logger.d2("onAdFailedToLoad");
                super.onAdFailedToLoad(i);
            }
        });

        frame.addView(adView);
    }

    public void resume() {
        if (adView != null) {
            adView.resume();
        }
    }

    public void destroy() {
        if (adView != null) {
            adView.setAdListener(null);
            adView.destroy();
            adView = null;
        }
    }
}
