/*
 * Runs the launch sequence: it applies the saved language and theme, starts IronSource, then
 * checks the network on an IO thread and waits for remote config, device IP location and a Glide
 * cache clear together before continuing on the main thread. The config result drives Sentry
 * setup, missions, subscription type and the trial deadline, and then leads either to a
 * non-cancelable force-update dialog or to captcha, an optional interstitial and finally
 * MainActivity. State is shared through Preferences keys such as "PRO_VERSION", "FIRST_OPEN_APP"
 * and "OPEN_APP_TIMES". checkConfig always runs before the first-launch language save.
 */
package com.android.apps.views.activities.splashscreen

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import ads.mediation.sdk.core.admob.interstitial.AdmobInterstitialAd
import ads.core.loader.InterstitialLoader
import ads.ironsource.ads.IronSourceInterstitialAd
import ads.ironsource.init.IronSourceInitializer
import com.android.apps.R
import com.android.apps.components.lifecycle.ownRx
import com.android.apps.extensions.ChangeLanguage
import com.android.apps.extensions.ClearCacheGlide
import com.android.library.force.action.goStore
import com.android.apps.extensions.toast
import com.android.apps.repository.config.Config
import com.android.apps.repository.config.ConfigRepository
import com.android.apps.repository.iap.IAPRepository
import com.android.apps.repository.location.LocationRepository
import com.android.apps.utils.ads.AdsUtils
import com.android.apps.utils.networkAvailable
import com.android.apps.utils.prefs.Preferences
import com.android.apps.utils.prefs.get
import com.android.apps.utils.prefs.trialTime
import com.android.apps.utils.prefs.put
import com.android.apps.utils.prefs.isExpireTrialTime
import com.android.apps.views.activities.main.MainActivity
import com.android.apps.views.application.MainApplication
import com.android.billingclient.api.BillingClient
import com.apps.library.missions.MissionManager
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.common.GooglePlayServicesUtil
import com.google.android.gms.security.ProviderInstaller
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.functions.Function3
import io.reactivex.rxjava3.schedulers.Schedulers
import io.sentry.SentryOptions
import io.sentry.android.core.SentryAndroid
import io.sentry.protocol.SentryException
import com.apps.library.splash.view.SplashView
import java.util.Locale

class SplashScreenActivity : AppCompatActivity() {
    private val preferences by lazy { Preferences.default }
    private val locationRepository by lazy { LocationRepository.getInstance(this) }
    private val configRepository by lazy { ConfigRepository.getInstance() }
    /**
     * The getter calls findViewById on every read, so it must not be read before setContentView in
     * onCreate.
     */
    private val splashView: SplashView get() = findViewById(R.id.splash_view)

    public override fun applyOverrideConfiguration(overrideConfiguration: Configuration?) {
        // The range 21..25 is inclusive. Only on those versions does the override configuration
        // get its locale set by ChangeLanguage before super receives it.
        if (Build.VERSION.SDK_INT in 21..25) {
            if (overrideConfiguration != null) {
                ChangeLanguage.setLocaleAPIBove23(overrideConfiguration)
            }
        }

        super.applyOverrideConfiguration(overrideConfiguration)
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ChangeLanguage.getLocaleContext(newBase))

        // On the same versions, the base context's configuration is passed back through
        // applyOverrideConfiguration so the locale step above runs on it.
        if (Build.VERSION.SDK_INT in 21..25) {
            applyOverrideConfiguration(newBase.resources.configuration)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        IronSourceInitializer.initialize(
            this,
            false,
            IronSourceInitializer.AdUnitType.INTERSTITIAL,
            IronSourceInitializer.AdUnitType.BANNER
        )

        val trialTime = Preferences.default.trialTime
        // The stored trial time is compared with now in milliseconds. For example, a value 1000 ms
        // in the past gives -1000 <= 0 and sets the expiry flag. Within this activity the flag is
        // only ever set to true.
        if (trialTime != null) {
            if (trialTime - System.currentTimeMillis() <= 0L) {
                Preferences.default.isExpireTrialTime = true
            }
        }

        // A missing THEME reads as 0 and selects the light theme, and any other value selects the
        // dark one. setTheme has to come before setContentView so the layout inflates with the
        // chosen theme.
        if (preferences["THEME", 0] == 0) {
            setTheme(R.style.AppTheme)
        } else {
            setTheme(R.style.DarkTheme)
        }
        setContentView(R.layout.activity_splash_screen)

        //Setup view splash
        if (preferences["THEME", 0] == 0) {
            splashView.setRootViewBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent))
        } else {
            splashView.setRootViewBackgroundColor(
                ContextCompat.getColor(
                    this,
                    android.R.color.background_dark
                )
            )
        }

        splashView.setContentTextColor(ContextCompat.getColor(this, R.color.colorWhite))
        splashView.setImageIcon(R.mipmap.ic_launcher)

        // The network check runs once on the IO scheduler. Its Boolean is handed to
        // buildZipFlowable, and the zipped result is handled on the main thread. An error from any
        // source only shows a toast, and the activity then stays on the splash screen.
        val disposable = Flowable
            .fromCallable { networkAvailable() }
            .subscribeOn(Schedulers.io())
            .flatMap(::buildZipFlowable)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                checkConfig(it.first)

                // This runs only while FIRST_OPEN_APP is false or absent. An empty or null IP
                // country falls back to the config's default country code, and saveSources then
                // sets the flag. Because checkConfig runs first, its mission lookup sees the
                // location before this fallback.
                if (!preferences["FIRST_OPEN_APP", false]) {
                    if (it.second.isNullOrEmpty()) {
                        locationRepository.updateLocation(configRepository.defaultCountryCode)
                    }

                    saveSources(locationRepository.location)
                }
            }, {
                toast(getString(R.string.error))
            })
        ownRx(disposable)
    }

    /**
     * zip pairs the n-th emission of each of the three sources, so nothing is emitted unless all
     * three emit. The Glide Boolean is discarded and only config and country are kept.
     */
    private fun buildZipFlowable(networkAvailable: Boolean): Flowable<Pair<Config, String>> {
        return Flowable.zip(
            configRepository.fetchConfig(this, networkAvailable),
            locationRepository.retrieveDeviceIpLocation(networkAvailable),
            ClearCacheGlide.clearCache(this, networkAvailable),
            Function3 { config: Config, country: String, _: Boolean -> Pair(config, country) }
        )
    }

    private fun checkConfig(data: Config) {
        filterSentry(configRepository.enableSentry())

        configRepository.getMissions(locationRepository.location)?.let {
            MissionManager.setData(it)
        }

        if (configRepository.isEnableSubscription()) {
            IAPRepository.getInstance(this).setType(BillingClient.SkuType.SUBS)
        }

        val trialTime = configRepository.trialTime
        // The trial deadline is seeded only once, when none is stored and the config value is
        // positive. The config value is treated as seconds: for example, 3600 stores now +
        // 3,600,000 ms.
        if (preferences.trialTime == null && trialTime > 0) {
            preferences.put("trial_time", System.currentTimeMillis() + trialTime * 1000L)
        }

        // Only users without PRO_VERSION, which defaults to -1, are forced to update. The dialog
        // cannot be cancelled, so its button, which opens the store and finishes the activity, is
        // the only way out. In testing mode the else branch stops here, with no captcha, ad or
        // MainActivity.
        if (data.forceUpdate.enable && preferences["PRO_VERSION", -1] == -1) {
            val alertDialog = AlertDialog.Builder(this)
                .setMessage(getString(R.string.force_update))
                .setPositiveButton(getString(R.string.install_now)) { dialog, _ ->
                    goStore(data.forceUpdate.packageID)
                    dialog.dismiss()
                    finish()
                }.setCancelable(false).create()
            alertDialog.show()
        } else {
            if (!configRepository.isTesting()) {
                initCaptcha()
            }
        }
    }

    private fun initCaptcha() {
        // With the captcha flag on, closeCaptchaView runs as the captcha's completion callback.
        // Without it, the flow continues straight away.
        if (configRepository.captcha) {
            splashView.showCaptchaView({ closeCaptchaView() })
        } else {
            closeCaptchaView()
        }
    }

    private fun closeCaptchaView() {
        // Hides the keyboard that captcha input may have opened, using the splash view's window
        // token.
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(splashView.windowToken, 0)

        // Counts launches that get past the captcha, for example 4 becomes 5, before the ad step.
        val openTime = preferences["OPEN_APP_TIMES", 0]
        preferences.put("OPEN_APP_TIMES", openTime + 1)
        loadAd()
    }

    private fun loadAd() {
        //Load ads
        if (Preferences.default["PRO_VERSION", -1] == -1) {
            InterstitialLoader(
                    AdmobInterstitialAd(getString(R.string.admob_interstitial)),
                    IronSourceInterstitialAd(getString(R.string.ironsource_inters))
                )
                .also { it.bindLifecycle(this) }
                .apply {
                    setLoadedAction {
                        showAd(this@SplashScreenActivity)
                        AdsUtils.updateTimeShowAd()
                    }

                    setDismissAction {
                        startMainActivity()
                    }

                    setLoadErrorAction {
                        startMainActivity()
                    }

                    loadAds(this@SplashScreenActivity)
                }

        } else {
            startMainActivity()
        }
    }

    /**
     * The language comes from the location sources, with the device language given as the fallback
     * input. Setting FIRST_OPEN_APP afterwards keeps this from running on later launches.
     */
    private fun saveSources(sources: String) {
        ChangeLanguage.saveLang(
            configRepository.getLanguageFromSources(
                sources,
                Locale.getDefault().language
            )
        )
        preferences.put("FIRST_OPEN_APP", true)
    }

    private fun startMainActivity() {
        preferences.put("REFRESH_LAYOUT", false)

        val intent = Intent(this@SplashScreenActivity, MainActivity::class.java)
        // Deep-link data is forwarded only for ACTION_VIEW intents that carry data. This
        // activity's own data is then cleared, and finish() removes the splash screen from the
        // back stack.
        if (this@SplashScreenActivity.intent.action == Intent.ACTION_VIEW) {
            if (this@SplashScreenActivity.intent.data != null) {
                intent.data = this@SplashScreenActivity.intent.data
            }
        }
        this@SplashScreenActivity.intent.data = null
        startActivity(intent)
        finish()
    }

    private fun updateAndroidSecurityProvider(callingActivity: Activity) {
        try {
            // Installs or updates the security provider through Google Play services. A missing
            // Play services installation is only logged.
            ProviderInstaller.installIfNeeded(this)
        } catch (e: GooglePlayServicesRepairableException) {
            GooglePlayServicesUtil.getErrorDialog(
                e.connectionStatusCode,
                callingActivity,
                0
            )
        } catch (e: GooglePlayServicesNotAvailableException) {
            Log.d("SecurityException", "Google Play Services not available.")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    private fun filterSentry(enable: Boolean) {
        // When Sentry is disabled, the SDK is never initialized. Otherwise the three listed
        // classes are excluded from in-app frames, and NDK and ANR reporting are turned off.
        if (!enable) return
        SentryAndroid.init(applicationContext) { options ->
            options.apply {
                dsn = "https://YOUR_PUBLIC_KEY@o0.ingest.sentry.io/0"
                addInAppExclude("com.android.apps.utils.ads.FANUtils")
                addInAppExclude("com.android.apps.utils.ads.AdmobUtils")
                addInAppExclude("com.android.apps.repository.iap.IAPRepository")
                isEnableNdk = false
                isAnrEnabled = false
                Log.d("Sentry", "Initialize")
                beforeSend = SentryOptions.BeforeSendCallback { event, _ ->
                    if (!enable) return@BeforeSendCallback null

                    // Events without exceptions pass unchanged. An event whose first exception
                    // lacks a type or value is dropped, as is one the pair filter matches.
                    val sentryException = event.exceptions?.firstOrNull()
                        ?: return@BeforeSendCallback event
                    if (sentryException.type == null || sentryException.value == null) null
                    else if (filterSentry(sentryException)) null
                    else event
                }
            }
        }
    }

    private fun filterSentry(sentryException: SentryException): Boolean {
        // Only the first pair in eventToFiltered is consulted. A match is a case-insensitive
        // substring of the type against the first element or of the value against the second. For
        // example, ("IOException", "timeout") filters type "java.io.IOException". The !! operators
        // rely on the caller having already dropped null type or value.
        MainApplication.eventToFiltered.firstOrNull()?.let {
            val first = it.first
            val second = it.second

            val isFiltered = sentryException.type!!.contains(first, true) ||
                    sentryException.value!!.contains(second, true)
            if (isFiltered) return true
        }

        return false
    }
}
