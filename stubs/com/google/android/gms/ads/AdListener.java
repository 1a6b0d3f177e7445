// Stand-in for the Google Mobile Ads SDK (not served here; ads are not rebuilt): no ad is ever loaded.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError adError) {
    }

    public void onAdLoaded() {
    }

    public void onAdWithoutImpression() {
    }
}
