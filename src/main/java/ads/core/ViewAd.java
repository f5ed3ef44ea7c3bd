package ads.core;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;

/**
 * Ad whose data is bound into views. NativeAdGroup calls bindHeadline, bindBody, bindCallToAction,
 * bindView and bindIcon in that order, then onRendered.
 */
public abstract class ViewAd<T> extends BaseAd {

    /**
     * Fixed at construction; the ad unit id passed to the provider.
     */
    private final String adId;
    /**
     * Null before a load and after release; isLoaded reports whether it is set.
     */
    private T value;

    public ViewAd(String id) {
        adId = id;
    }

    /**
     * Subclasses call this once their ad has loaded; any non-null value makes isLoaded true.
     */
    protected final void setValue(T value) {
        this.value = value;
    }

    /**
     * Overrides must call through (CallSuper) or the ad keeps counting as loaded after release.
     */
    @Override
    @CallSuper
    public void release() {
        // Clearing the value makes isLoaded return false again.
        value = null;
    }

    protected final T getValue() {
        return value;
    }

    public final String getId() {
        return adId;
    }

    /**
     * Overrides may add conditions but must still call this; without a value the ad is never
     * loaded.
     */
    @Override
    @CallSuper
    public boolean isLoaded() {
        return value != null;
    }

    /**
     * Override to provide custom view container
     */
    @NonNull
    public ViewGroup createContainer(@NonNull Context context) {
        // The default container fills the parent's width and wraps its content's height. The
        // native layout is inflated into it.
        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setLayoutParams(
            new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        );
        return frameLayout;
    }

    /**
     * Override to bind main ad view
     */
    public void bindView(@NonNull View mediaView) {

    }

    /**
     * Override to bind CallToAction ad view
     */
    public void bindCallToAction(@NonNull Button callToActionView) {

    }

    /**
     * Override to bind ad icon view
     */
    public void bindIcon(@NonNull ImageView iconView) {

    }

    /**
     * Override to bind ad HeadLine view
     */
    public void bindHeadline(@NonNull TextView headline) {

    }

    /**
     * Override to bind ad body view
     */
    public void bindBody(@NonNull TextView body) {

    }

    /**
     * Override to handle ad rendering
     */
    public void onRendered() {

    }
}
