/*
 * Stand-in for Google Mobile Ads' AdListener (ad services are not rebuilt here): the events an ad
 * reports to the app.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
