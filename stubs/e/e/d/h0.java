// Stand-in: ironSource's IronSource (com.ironsource.mediationsdk, not served) under the shortened name
// the ads code calls. It never fills: every banner and interstitial load fails with an error, posted
// to the main thread as the real SDK reports it, so the callers' fallbacks run.
package e.e.d;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import e.e.d.r1.c;
import e.e.d.u1.l;

public final class h0 {
    /** IronSource.AD_UNIT (a class with a private constructor: as an enum, Kotlin reads h0.a() as its constructor too) */
    public static final class a {
        public static final a INTERSTITIAL = new a();
        public static final a REWARDED_VIDEO = new a();
        public static final a BANNER = new a();

        private a() {
        }
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final c NO_FILL = new c(509, "No ads to show");
    private static l interstitialListener;

    private h0() {
    }

    /** init(activity, appKey, adUnits) */
    public static void a(Activity activity, String appKey, a... adUnits) {
    }

    /** onResume */
    public static void a(Activity activity) {
    }

    /** onPause */
    public static void b(Activity activity) {
    }

    /** createBanner */
    public static i0 a(Activity activity, b0 size) {
        return new i0(activity, size);
    }

    /** loadBanner: no fill. */
    public static void a(final i0 banner, String placementName) {
        MAIN.post(() -> {
            if (banner.listener != null) banner.listener.b(NO_FILL);
        });
    }

    /** destroyBanner */
    public static void a(i0 banner) {
        banner.listener = null;
    }

    /** setInterstitialListener */
    public static void a(l listener) {
        interstitialListener = listener;
    }

    /** isInterstitialReady: never. */
    public static boolean a() {
        return false;
    }

    /** loadInterstitial: no fill. */
    public static void b() {
        final l listener = interstitialListener;
        MAIN.post(() -> {
            if (listener != null) listener.a(NO_FILL);
        });
    }

    /** showInterstitial(placementName): nothing is ready to show. */
    public static void a(String placementName) {
        final l listener = interstitialListener;
        MAIN.post(() -> {
            if (listener != null) listener.d(NO_FILL);
        });
    }
}
