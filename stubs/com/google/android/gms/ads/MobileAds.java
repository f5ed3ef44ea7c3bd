// Stand-in: Google Mobile Ads (AdMob, play-services-ads 19.0.1) MobileAds. The served SDK loads under Robolectric
// but each ad load there fails only after a ~60 s internal timeout (and its threads outlive the run), so this
// stand-in, with the members the code calls, is used instead. Initialization reports no adapters.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(new InitializationStatus()));
    }

    /**
     * Ignored here; the SDK applies it to later requests.
     */
    public static void setRequestConfiguration(RequestConfiguration configuration) {
    }
}
