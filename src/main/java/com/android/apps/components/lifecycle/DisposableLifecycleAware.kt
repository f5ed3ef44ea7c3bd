package com.android.apps.components.lifecycle

import androidx.lifecycle.LifecycleOwner
import io.reactivex.rxjava3.disposables.Disposable

/**
 * Disposes the wrapped Disposable when the observed lifecycle is destroyed.
 */
class DisposableLifecycleAware(instance: Disposable) : LifecycleAware<Disposable>(instance) {

    override fun close() {
        instance.dispose()
    }
}

/** Disposes the subscription when this owner is destroyed. */
fun LifecycleOwner.ownRx(disposable: Disposable) = lifecycle.addObserver(DisposableLifecycleAware(disposable))
