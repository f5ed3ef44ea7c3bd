// Stand-in: Google Mobile Ads (AdMob, play-services-ads 19.0.1) AdapterStatus, with the members the code reads.
package com.google.android.gms.ads.initialization;

public interface AdapterStatus {
    String getDescription();

    int getLatency();
}
