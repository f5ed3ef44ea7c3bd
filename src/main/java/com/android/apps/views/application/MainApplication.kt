/*
 * Sets up process-wide services when the app process starts: preferences, a Realm database,
 * attribution and ad SDKs, auto notifications, a global RxJava error handler and WorkManager.
 * onCreate runs each step in a fixed order. Preferences is injected with the application context
 * before the preference check that ends onCreate reads Preferences.default. The RxJava handler
 * sorts each error that reaches it by type: it hands it to the current thread's uncaught handler,
 * drops it, or logs a warning.
 */
package com.android.apps.views.application

import android.util.Log
import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication
import androidx.work.Configuration
import androidx.work.WorkManager
import ads.admob.init.AdmobInitializer
import com.android.apps.R
import com.android.apps.realm.RealmDB
import com.android.apps.utils.prefs.Preferences
import com.android.apps.utils.prefs.get
import com.android.apps.utils.prefs.put
import com.android.apps.utils.prefs.remove
import com.android.library.force.action.ForceActions
import com.apps.library.auto.notification.library.AutoNotificationManager
import com.apps.library.missions.MissionManager
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.facebook.ads.AdSettings
import com.facebook.ads.AudienceNetworkAds
import com.facebook.FacebookSdk
import com.bumptech.glide.load.engine.GlideException
import io.reactivex.rxjava3.exceptions.UndeliverableException
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import java.io.IOException
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.UndeclaredThrowableException
import java.net.SocketException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import javax.security.auth.callback.UnsupportedCallbackException

class MainApplication : MultiDexApplication() {
    companion object {
        val eventToFiltered = listOf(
                "Throwable" to "Connection fail!",
                "android::Looper::pollInner" to "android::Looper::pollInner",
                "pthread_getschedparam" to "pthread_getschedparam",
                "unwindstack" to "unwindstack",
                "strtoull" to "strtoull",
                "malloc" to "malloc",
                "memcpy" to "memcpy")
    }

    /**
     * Reads the developer key from string resources and returns early when it is empty, so no
     * AppsFlyer call is made without a key. Otherwise it calls init with the key and a listener
     * that only logs, then start.
     */
    private fun initAppFlyer() {
        val devkey: String = getString(R.string.appflyer_developer_key)
        if (devkey.isEmpty()) {
            return
        }
        val LOG_TAG = "AppsFlyer"
        val conversionListener = object : AppsFlyerConversionListener {
            override fun onConversionDataSuccess(conversionData: Map<String, Any>) {
                // Logs one debug line per attribute. An empty map logs nothing, and neither
                // success nor failure changes app state.
                for (attrName in conversionData.keys) {
                    Log.d(LOG_TAG, "attribute: $attrName = ${conversionData[attrName]}")
                }
            }

            override fun onConversionDataFail(errorMessage: String) {
                Log.d(LOG_TAG, "error getting conversion data: $errorMessage")
            }

            override fun onAppOpenAttribution(attributionData: Map<String, String>) {
                for (attrName in attributionData.keys) {
                    Log.d(LOG_TAG, "attribute: $attrName = ${attributionData[attrName]}")
                }
            }

            override fun onAttributionFailure(errorMessage: String) {
                Log.d(LOG_TAG, "error onAttributionFailure : $errorMessage")
            }
        }
        // Turns off the SDK's debug logging before init runs.
        AppsFlyerLib.getInstance().setDebugLog(false)
        AppsFlyerLib.getInstance().init(devkey, conversionListener, this)
        AppsFlyerLib.getInstance().start(this)
    }

    /**
     * Initializes Audience Network, then AdMob. Ad test mode is off while Facebook SDK debug
     * output is on.
     */
    private fun initFanAd() {
        AudienceNetworkAds.initialize(this)
        /**
         *  add  here hash test devices
         */
        AdSettings.addTestDevices(listOf(""))
        FacebookSdk.setIsDebugEnabled(true)
        AdSettings.setTestMode(false)
        AdmobInitializer.initialize(this, false)
    }

    /**
     * Sets up both Realm stores. onCreate runs this after Preferences is injected and before the
     * SDKs start.
     */
    private fun initRealm() {
        RealmDB.init(this)
        RealmDB.initRealmDownload(this)
    }


    /**
     * The branches are checked in order and the first type that matches wins. Only the outer type
     * is checked. So an UndeliverableException that wraps an IOException goes to the thread
     * handler through its cause, not into the network-error branch.
     */
    private fun initRxErrorHandler() {
        RxJavaPlugins.setErrorHandler { e ->
            when (e) {
                is UndeliverableException -> {
                    // Forward the wrapped cause to the thread's handler
                    val cause = e.cause
                    // An UndeliverableException with no cause is dropped without a log.
                    if (cause != null) {
                        // The safe call makes this a no-op when the current thread has no handler
                        // set.
                        Thread.currentThread().uncaughtExceptionHandler
                                ?.uncaughtException(Thread.currentThread(), cause)
                    }
                    return@setErrorHandler
                }
                is IOException, is SocketException -> {
                    // network errors are ignored
                    return@setErrorHandler
                }
                is InterruptedException -> {
                    // nothing to do here
                    return@setErrorHandler
                }
                is UnsupportedCallbackException, is UndeclaredThrowableException, is InvocationTargetException,
                is IllegalMonitorStateException, is GlideException, is ExecutionException -> {
                    // These types are dropped with no log at all.
                    return@setErrorHandler
                }
                is NullPointerException, is IllegalArgumentException -> {
                    // Caught by our app
                    Thread.currentThread().uncaughtExceptionHandler
                            ?.uncaughtException(Thread.currentThread(), e)
                    // Rethrown through the thread handler just like a wrapped cause, so these
                    // errors are not swallowed.
                    return@setErrorHandler
                }
                is IllegalStateException -> {
                    // Illegal States should go straight to the handler
                    Thread.currentThread().uncaughtExceptionHandler
                            ?.uncaughtException(Thread.currentThread(), e)
                    return@setErrorHandler
                }
                else -> Log.w("Undeliverable exception", e)
            }
        }
    }

    /**
     * Gives Preferences the application context, so later reads of Preferences.default in onCreate
     * can work.
     */
    private fun initializeHelper() {
        Preferences.inject(applicationContext)

    }


    override fun onCreate() {
        super.onCreate()
        MissionManager.init(this)
        initializeHelper()
        initRealm()
        MultiDex.install(this)
        initAppFlyer()
        AutoNotificationManager.init(this)
        initFanAd()
        initRxErrorHandler()

        // A pool of one thread makes WorkManager run its work one item at a time.
        val configuration = Configuration.Builder()
                .setExecutor(Executors.newFixedThreadPool(1))
                .build()
        WorkManager.initialize(this, configuration)

        ForceActions.initialize("smk.manga.reader", "1.5.0")
        // a stored false for next_time_pro resets the pro version flag
        val isNextTimeProNull = Preferences.default.get<Any?>("next_time_pro", null) as Boolean?
        if (isNextTimeProNull == false) {
            // Sets PRO_VERSION to -1, then removes next_time_pro, so later launches read null and
            // skip this branch. A stored true, or a missing key, leaves PRO_VERSION unchanged. A
            // stored value of any other type makes the Boolean? cast above throw.
            Preferences.default.put("PRO_VERSION", -1)
            Preferences.default.remove("next_time_pro")

        }
    }

    private fun filterSentry() {
    }
}
