package ads.lifecycle;

import android.app.Activity;

import androidx.annotation.NonNull;

import e.e.d.h0;

public final class LifecycleHelper {

    /**
     * Stateless single instance. The private constructor keeps INSTANCE the only one.
     */
    public static final LifecycleHelper INSTANCE = new LifecycleHelper();

    private LifecycleHelper() {

    }

    /**
     * Must be called in {@link Activity#onResume()}
     * Works for IronSource ads only
     */
    public void onResume(@NonNull Activity activity) {
        h0.a(activity);
    }

    /**
     * Must be called in {@link Activity#onPause()}
     * Works for IronSource ads only
     */
    public void onPause(@NonNull Activity activity) {
        h0.b(activity);
    }
}
