/*
 * ViewModel factory that ignores the requested class and returns whatever createInstance builds,
 * cast unchecked to the requested type.
 */
package com.android.apps.components.factory

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

abstract class NewInstanceFactory<VM : ViewModel> : ViewModelProvider.NewInstanceFactory() {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return createInstance() as T
    }

    abstract fun createInstance(): VM
}
