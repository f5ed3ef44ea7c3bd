package com.android.apps.components.lifecycle

import f.a.m.c.c

/**
 * Disposes the wrapped c when the observed lifecycle is destroyed.
 */
class DisposableLifecycleAware(instance: c) : LifecycleAware<c>(instance) {

    override fun close() {
        instance.dispose()
    }
}
