/*
 * Holds an ad id and a loaded object of type T. setAd stores the object, release clears it, and
 * isLoaded reports whether it is non-null.
 */
package ads.core;

import java.util.Objects;

public abstract class ValueAd<T> extends BaseAd {

    private final String adId;
    private T value;

    public ValueAd(String adId) {
        this.adId = adId;
    }

    protected final void setAd(T value) {
        this.value = value;
    }

    @Override
    public void release() {
        value = null;
    }

    protected final T getValue() {
        return value;
    }

    public final String getAdId() {
        return adId;
    }

    public final T requireValue() {
        // Throws NullPointerException before setAd or after release.
        return Objects.requireNonNull(value);
    }

    @Override
    public boolean isLoaded() {
        return value != null;
    }
}
