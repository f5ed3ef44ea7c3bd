package ads.core.loader;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ads.core.R;
import ads.core.ViewAd;
import ads.core.events.ViewFactory;
import ads.core.views.NativeAdViewHolder;

/**
 * Ad group for {@link ViewAd}
 * Creates a View for an existing ad in {@link #createView(Context)}
 */
public final class NativeAdGroup extends AdLoader<ViewAd<?>> {

    private ViewFactory viewFactory;

    /**
     * Creates {@link NativeAdGroup} with inner ads
     */
    public NativeAdGroup(@NonNull ViewAd<?>... ads) {
        super(ads);
    }

    /**
     * Creates default View for first available ad in group
     * Creates custom view if a {@link #viewFactory} not null
     *
     * @return Created view with binded ad data
     */
    @Nullable
    public View createView(@NonNull Context context) {
        // find first ready ad
        ViewAd<?> ad = findReadyAd();
        if (ad == null) {
            return null;
        }

        // check is custom view is used
        ViewFactory customFactory = viewFactory;
        if (customFactory != null) {
            // A custom factory replaces the default path entirely, so no bind method or onRendered
            // is called.
            return customFactory.createView(ad);
        }
        ViewGroup adView = ad.createContainer(context);

        // attachToRoot is true, so the layout becomes a child of the container, and the container
        // is what gets returned.
        LayoutInflater.from(context)
                .inflate(R.layout.layout_native_ad, adView, true);

        // The holder searches the container, which now holds the inflated layout.
        NativeAdViewHolder holder = new NativeAdViewHolder(adView);
        ad.bindHeadline(holder.getHeadline());
        ad.bindBody(holder.getBody());
        ad.bindCallToAction(holder.getCallToAction());
        ad.bindView(holder.getMediaContainer());
        // The holder keeps no icon view, so the icon is looked up directly.
        ad.bindIcon(adView.findViewById(R.id.imageIcon));
        // Runs only after every bind call has finished.
        ad.onRendered();

        return adView;
    }
}
