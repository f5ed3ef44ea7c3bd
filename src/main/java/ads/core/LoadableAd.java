/*
 * Base for ads that hold a loaded object of type T: subclasses store it with setValue, isLoaded
 * reports whether it is non-null, and release clears it so isLoaded turns false again. Subclasses
 * must also supply loadWithCloseListener.
 */
package ads.core;

import android.content.Context;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;

import ads.core.listeners.CloseListener;
import ads.core.listeners.LoadListener;

public abstract class LoadableAd<T> extends BaseAd {

    private final String adId;
    private T value;

    public LoadableAd(String id) {
        adId = id;
    }

    protected final void setValue(T value) {
        this.value = value;
    }

    @Override
    @CallSuper
    public void release() {
        // Overriders must call super here, or the value stays held and isLoaded keeps returning
        // true.
        value = null;
    }

    protected final T getValue() {
        return value;
    }

    public final String getId() {
        return adId;
    }

    @Override
    public boolean isLoaded() {
        return value != null;
    }

    @CallSuper
    @Override
    public void load(@NonNull Context context, @NonNull LoadListener listener) {
        // override to load ad
    }

    public abstract void loadWithCloseListener(
            @NonNull Context context,
            @NonNull CloseListener listener
    );
}
