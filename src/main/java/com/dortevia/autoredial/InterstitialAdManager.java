/*
 * Keeps one interstitial ad behind a lazily created singleton and switches between two ad unit
 * ids. The mediation id is loaded first. If it fails, its listener loads the other id, and when an
 * ad from that other id is closed it goes back to the mediation id; a closed mediation ad is
 * reloaded on the same object, and a failure on the other id only logs. showInterstitial shows a
 * ready ad only when Prefs.rollChance(60) passes, and starts a load when the ad is neither ready
 * nor loading.
 */
package com.dortevia.autoredial;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class InterstitialAdManager {
    private static InterstitialAdManager instance = null;
    private InterstitialAd interstitialAd;

    private InterstitialAdManager() {

    }

    /**
     * Returns the lazily created singleton instance.
     */
    public static InterstitialAdManager getInstance() {
        if (instance == null) {
            instance = new InterstitialAdManager();
        }
        return instance;
    }

    /**
     * Does nothing until getInstance has created the singleton.
     */
    public static void showInterstitialAd(Context context) {
        if (instance != null) {
            instance.showInterstitial(context);
        }
    }

    public void loadInterstitial(final Context context) {
        loadInterstitial(context, "YOUR_MEDIATION_INTERSTITIAL_AD_UNIT_ID");
    }


    /**
     * Each call replaces interstitialAd with a new object, and the mediation onAdClosed reloads
     * whichever object the field holds when it fires.
     */
    public void loadInterstitial(final Context context, String id) {
        Logger.e("ABC setInterstitialAd id : " + id);
        AdRequest adRequest = new AdRequest.Builder().build();

        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(id);
        interstitialAd.loadAd(adRequest);
        // The listener is picked by comparing the id with the mediation id, and that choice
        // decides which fallback or reload path follows.
        if (id.equals("YOUR_MEDIATION_INTERSTITIAL_AD_UNIT_ID")) { // use mediation
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    Logger.e("ABC MEDI onAdLoaded");
                    super.onAdLoaded();
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    Logger.e("ABC MEDI onAdFailedToLoad : " + i);
                    loadInterstitial(context, "YOUR_INTERSTITIAL_AD_UNIT_ID");
                    super.onAdFailedToLoad(i);
                }

                @Override
                public void onAdClosed() {
                    Logger.e("ABC MEDI onAdClosed");
                    AdRequest adRequest = new AdRequest.Builder().build();
                    interstitialAd.loadAd(adRequest);
                    super.onAdClosed();
                }
            });
        } else {
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    Logger.e("ABC NORMAL onAdLoaded");
                    super.onAdLoaded();
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    Logger.e("ABC NORMAL onAdFailedToLoad : " + i);
                    super.onAdFailedToLoad(i);
                }

                @Override
                public void onAdClosed() {
                    Logger.e("ABC NORMAL onAdClosed");
                    loadInterstitial(context, "YOUR_MEDIATION_INTERSTITIAL_AD_UNIT_ID");
                    super.onAdClosed();
                }
            });
        }


    }

    public void showInterstitial(Context context) {
        Logger.e("ABC showInterstitialAd");
        // rollChance(60) is true when a draw from 0 to 99 is 60 or more, so this branch runs on
        // about 40 of every 100 calls.
        if (Prefs.rollChance(60)) {
            Logger.e("ABC showInterstitialAd GO");

            // Creates and loads an ad on first use so that the checks below always have an object
            // to query.
            if (interstitialAd == null) {
                loadInterstitial(context);
            }
            if (interstitialAd.isLoaded()) {
                Logger.e("ABC showInterstitialAd isLoaded");
                interstitialAd.show();
            } else {
                if (!interstitialAd.isLoading()) {
                    Logger.e("ABC showInterstitialAd is not loading set again");
                    loadInterstitial(context);
                }
            }
        }
    }
}
