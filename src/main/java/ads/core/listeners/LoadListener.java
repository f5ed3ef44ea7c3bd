package ads.core.listeners;

import androidx.annotation.NonNull;

/**
 * Base ad loading callback
 */
public interface LoadListener {

    /**
     * Callback, fired on successfully loading an ad
     */
    void onAdLoaded();

    /**
     * Callback, fired on loading an ad error
     */
    void onError(@NonNull Exception error);
}
