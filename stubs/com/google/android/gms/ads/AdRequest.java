// Stand-in: Google Mobile Ads (AdMob, play-services-ads 19.0.1) AdRequest. An ad never fills: every load reports ERROR_CODE_NO_FILL
// to its listener, posted to the main thread as the SDK reports it.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    static void failLater(AdListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
        });
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
