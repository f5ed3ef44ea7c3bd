package com.android.apps.components.lifecycle

import f.a.i.a

/**
 * Same as DisposableLifecycleAware, for the a type in f.a.i.
 */
class RxJava2DisposableLifecycleAware(instance: a) : LifecycleAware<a>(instance) {

    override fun close() {
        instance.dispose()
    }
}
