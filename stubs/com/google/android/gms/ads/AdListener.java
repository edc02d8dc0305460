// Stand-in for the ad SDK (com.google.android.gms.ads): the callbacks AdView and InterstitialAd
// report; each does nothing unless overridden.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
