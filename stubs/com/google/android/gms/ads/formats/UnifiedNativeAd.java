// Stand-in: Google Mobile Ads (AdMob, play-services-ads 19.0.1) formats.UnifiedNativeAd, with the members the code reads.
// None is ever made, since no ad fills.
package com.google.android.gms.ads.formats;

public abstract class UnifiedNativeAd {
    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }

    public abstract String getHeadline();

    public abstract String getBody();

    public abstract String getCallToAction();

    public abstract NativeAd.Image getIcon();

    public abstract void destroy();
}
