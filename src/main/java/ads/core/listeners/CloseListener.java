package ads.core.listeners;

import androidx.annotation.NonNull;

/**
 * Base ad closing callback
 */
public interface CloseListener {

    /**
     * Callback, fired on showing ad close
     */
    void onAdClosed();

    /**
     * Callback, fired on closing an error
     */
    void onError(@NonNull Exception error);
}
