// Stand-in: Google Mobile Ads (AdMob, play-services-ads 19.0.1) OnInitializationCompleteListener.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
