// Stand-in: Google Mobile Ads (AdMob, play-services-ads 19.0.1) AdSize, with the one size the code uses.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
