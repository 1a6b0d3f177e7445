// Stand-in for the Google Mobile Ads SDK (not served here; ads are not rebuilt): no ad is ever loaded.
package com.google.android.gms.ads.nativead;

public class NativeAdOptions {
    public static class Builder {
        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}
