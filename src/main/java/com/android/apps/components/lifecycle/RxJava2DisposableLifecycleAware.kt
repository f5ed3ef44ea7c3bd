package com.android.apps.components.lifecycle

import io.reactivex.disposables.Disposable

/**
 * Same as DisposableLifecycleAware, for RxJava 2's Disposable.
 */
class RxJava2DisposableLifecycleAware(instance: Disposable) : LifecycleAware<Disposable>(instance) {

    override fun close() {
        instance.dispose()
    }
}
