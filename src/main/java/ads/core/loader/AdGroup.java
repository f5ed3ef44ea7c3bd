package ads.core.loader;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ads.core.ValueAd;

/**
 * Ad group, based on base {@link AdLoader}
 * Allows to show {@link View} based ad types
 */
public final class AdGroup extends AdLoader<ValueAd<?>> {

    /**
     * Creates {@link AdGroup} with inner ads
     */
    public AdGroup(@NonNull ValueAd<?>... ads) {
        super(ads);
    }

    /**
     * Return ready to show {@link View}
     * Returns null if group is empty or an existing ad is not {@link View}
     */
    @Nullable
    public View getView() {
        // If no ad is ready, the value stays null and the method returns null.
        ValueAd<?> readyAd = findReadyAd();
        Object value = null;
        if (readyAd != null) {
            value = readyAd.requireValue();
        }
        // A ready ad whose value is not a View also yields null.
        return value instanceof View ? (View) value : null;
    }
}
