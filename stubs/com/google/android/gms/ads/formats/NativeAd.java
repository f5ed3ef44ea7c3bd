// Stand-in: Google Mobile Ads (AdMob, play-services-ads 19.0.1) formats.NativeAd, for its Image type.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

public abstract class NativeAd {
    public abstract static class Image {
        public abstract Drawable getDrawable();
    }
}
