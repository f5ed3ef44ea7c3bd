/*
 * Robolectric tests of the ad loaders' outcome actions when no ad fills. Each test sets loaded and
 * load-error actions that append to events, starts loading on a built Activity, then idles the
 * main looper so queued callbacks have run before the asserts. It covers an interstitial chain, a
 * banner group and a native group whose lifecycle owner is destroyed mid-load.
 */
package ads.core.loader

import android.app.Activity
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import ads.admob.banner.AdmobBannerAd
import ads.ironsource.ads.IronSourceBannerAd
import ads.ironsource.ads.IronSourceInterstitialAd
import ads.ironsource.init.IronSourceInitializer
import ads.mediation.sdk.core.admob.interstitial.AdmobInterstitialAd
import com.nativeads.library.ads.providers.admob.AdmobNativeAd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AdLoaderTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val events = mutableListOf<String>()

    /**
     * Runs every task queued on the main looper, including those posted by the ad callbacks,
     * before returning.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun interstitialChainThatNeverFillsTriesEachAdInOrderThenRunsLoadErrorOnce() {
        // As the splash screen does: ironSource started with the manifest's app key, then AdMob, then ironSource.
        IronSourceInitializer.initialize(activity, true, IronSourceInitializer.AdUnitType.INTERSTITIAL)
        val loader = InterstitialLoader(AdmobInterstitialAd("admob-inters"), IronSourceInterstitialAd("is-inters"))
        loader.setLoadedAction { events += "loaded" }
        loader.setLoadErrorAction { events += "load error" }
        loader.loadAds(activity)
        idle()

        // Takes each entry logged under the InterstitialLoader tag and keeps its throwable's
        // message up to the first dot, so "Provider=Admob. Code=3" gives "Provider=Admob"; the
        // list order shows AdMob was tried before ironSource.
        val tried = ShadowLog.getLogsForTag("InterstitialLoader").map { it.throwable.message!!.substringBefore('.') }
        assertEquals(listOf("Provider=Admob", "Provider=IronSource"), tried)
        // One "load error" and no "loaded": the chain reports once, after its last ad has failed.
        assertEquals(listOf("load error"), events)
    }

    @Test
    fun bannerGroupWhoseAdsAllFailRunsItsLoadErrorAction() {
        val group = AdGroup(AdmobBannerAd("admob-banner"), IronSourceBannerAd("is-banner"))
        group.setLoadedAction { events += "loaded" }
        group.setLoadErrorAction { events += "load error" }
        group.loadAds(activity)
        idle()

        assertEquals(listOf("load error"), events)
        // With no ad loaded, the group has no view to show.
        assertNull(group.view)
    }

    @Test
    fun ownerDestroyedBeforeTheLoadEndsGetsNoAction() {
        val owner = object : LifecycleOwner {
            val registry = LifecycleRegistry(this).apply { currentState = Lifecycle.State.RESUMED }
            override fun getLifecycle() = registry
        }
        val group = NativeAdGroup(AdmobNativeAd("admob-native"))
        group.bindLifecycle(owner)
        group.setLoadedAction { events += "loaded" }
        group.setLoadErrorAction { events += "load error" }
        group.loadAds(activity)
        // The owner is destroyed before idle(), so the load callbacks run only after that, when
        // the group must run neither action.
        owner.registry.currentState = Lifecycle.State.DESTROYED
        idle()

        assertEquals(emptyList<String>(), events)
    }
}
