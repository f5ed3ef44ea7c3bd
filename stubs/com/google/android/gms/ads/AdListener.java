// Stand-in: Google Mobile Ads (AdMob, play-services-ads 19.0.1) AdListener: every callback does nothing by default.
package com.google.android.gms.ads;

public class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
