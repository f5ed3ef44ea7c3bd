package com.android.apps

import androidx.work.impl.WorkManagerImpl
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * The host's part: on Android each start of the app is a new process, while Robolectric runs every
 * test in one JVM. Before each test's Application is created, this empties WorkManager's process-wide
 * instance, which MainApplication may initialize once per process.
 */
class FreshProcess : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        for (name in listOf("sDelegatedInstance", "sDefaultInstance")) {
            // Both static fields are cleared through reflection, because WorkManager refuses to
            // initialize a second time in the same process.
            WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
    }
}
