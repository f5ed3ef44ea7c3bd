/*
 * Supplier that returns the activity's default ViewModel factory each time it is called, usable
 * wherever a factory-producing lambda is expected.
 */
package com.android.apps.views.activities.main

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class DefaultViewModelFactoryProvider(private val activity: ComponentActivity) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        return activity.defaultViewModelProviderFactory
    }
}
