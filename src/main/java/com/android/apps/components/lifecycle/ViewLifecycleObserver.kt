/*
 * LifecycleOwner that also exposes the LifecycleRegistry through which its lifecycle state can be
 * moved.
 */
package com.android.apps.components.lifecycle

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

interface ViewLifecycleObserver : LifecycleOwner {

    val lifecycleRegistry: LifecycleRegistry
}
