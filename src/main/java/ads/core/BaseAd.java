package ads.core;

import android.content.Context;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;

import ads.core.listeners.LoadListener;

public class BaseAd {

    /**
     * Override to load an ad
     * Default implementation do nothing
     */
    @CallSuper
    public void load(@NonNull Context context, @NonNull LoadListener listener) {

    }

    /**
     * Override to check is ad loaded
     * Default implementation always return false
     */
    @CallSuper
    public boolean isLoaded() {
        return false;
    }

    /**
     * Override to release ad
     * Default implementation do nothing
     */
    @CallSuper
    public void release() {

    }
}
