// Stand-in: Google Mobile Ads (AdMob, play-services-ads 19.0.1) InterstitialAd. It never fills: loadAd reports no fill, and
// show does nothing as nothing is loaded.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        AdRequest.failLater(adListener);
    }

    public void show() {
    }
}
