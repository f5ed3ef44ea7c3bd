package ads.mediation.sdk.core.base.loader

import android.content.Context
import ads.core.loader.AdLoader

/**
 * Loads the loader's ads, in their list order, from the first one.
 */
fun loadAds(loader: AdLoader<*>, context: Context) {
    loader.loadAds(context)
}
