/*
 * Holds an ordered list of ads, loads them with fallback and routes ad events to per-event
 * actions. loadAds releases the given ads and loads the first one. Its LoadCallback dispatches
 * LOADED on success; on failure it either moves on to the rest of the list or dispatches
 * LOAD_ERROR. dispatchState runs the registered action, but once a bound lifecycle owner is
 * destroyed it drops the action and releases the ready ad instead.
 */
package ads.core.loader

import android.content.Context
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import ads.core.BaseAd
import ads.core.events.AdEvent
import ads.core.events.OnActionListener
import ads.core.listeners.LoadListener

abstract class AdLoader<out T : BaseAd> {

    private val ads: MutableList<@UnsafeVariance T>
    /**
     * Holds at most one action per event: setting an event again replaces the earlier action, and
     * an event with no action is ignored.
     */
    private val eventActions: MutableMap<AdEvent, OnActionListener>
    private var lifecycleOwner: LifecycleOwner? = null

    constructor(vararg ads: @UnsafeVariance T) {
        eventActions = mutableMapOf()
        this.ads = ads.toMutableList()
    }

    constructor() {
        this.ads = mutableListOf()
        this.eventActions = mutableMapOf()
    }

    fun addAds(vararg ads: @UnsafeVariance T) {
        this.ads.addAll(ads.toList())
    }

    fun setLoadErrorAction(eventAction: OnActionListener) {
        eventActions[AdEvent.LOAD_ERROR] = eventAction
    }

    fun setShowErrorAction(eventAction: OnActionListener) {
        eventActions[AdEvent.SHOW_ERROR] = eventAction
    }

    /**
     * Sets action for [AdEvent.LOADED]
     */
    fun setLoadedAction(eventAction: OnActionListener) {
        eventActions[AdEvent.LOADED] = eventAction
    }

    /**
     * Sets action for [AdEvent.DISMISS]
     */
    fun setDismissAction(eventAction: OnActionListener) {
        eventActions[AdEvent.DISMISS] = eventAction
    }

    fun bindLifecycle(owner: LifecycleOwner) {
        lifecycleOwner = owner
    }

    protected fun dispatchState(state: AdEvent) {
        if (lifecycleOwner == null) {
            eventActions[state]?.onAction()
            return
        }
        // Any state other than DESTROYED, even CREATED, still runs the action.
        val currentState = lifecycleOwner?.lifecycle?.currentState
        if (currentState != Lifecycle.State.DESTROYED) {
            eventActions[state]?.onAction()
            return
        }
        // The bound owner is gone: skip the action and free the ready ad
        findReadyAd()?.release()
    }

    protected fun getLogTag(): String {
        // Example: ads.core.loader.InterstitialLoader gives InterstitialLoader.
        val classPathParts = javaClass.name.split(".")
        return classPathParts.lastOrNull() ?: ""
    }

    fun hasAvailableAd(): Boolean {
        return findReadyAd() != null
    }

    protected fun findReadyAd(): T? {
        // List order is priority, so the earliest loaded ad wins even when a later one is also
        // loaded.
        return ads.firstOrNull { it.isLoaded }
    }

    internal class LoadCallback<U : BaseAd>(
            private val baseAd: BaseAd,
            private val loader: AdLoader<U>,
            private val context: Context,
            private val ads: List<U>) : LoadListener {

        override fun onError(error: Exception) {
            Log.e(loader.getLogTag(), "Failed to load interstitial ad", error)
            // Fall back to the remaining ads before reporting the error
            if (ads.size > 1) {
                // Example: with [A, B, C], A failing reloads [B, C], B failing reloads [C], and C
                // failing dispatches LOAD_ERROR because only one ad remains.
                loader.loadAds(context, ads.drop(1))
            } else {
                loader.dispatchState(AdEvent.LOAD_ERROR)
            }
        }

        override fun onAdLoaded() {
            Log.d(loader.getLogTag(), "Ad loaded. AdClass=${baseAd.javaClass.name}")
            loader.dispatchState(AdEvent.LOADED)
        }
    }

    open fun loadAds(context: Context, ads: List<@UnsafeVariance T> = this.ads) {
        // The list must not be empty, because first() throws NoSuchElementException; every ad in
        // it is released before the first is loaded.
        ads.forEach { it.release() }
        val ad = ads.first()
        ad.load(context, LoadCallback(ad, this, context, ads))
    }
}
