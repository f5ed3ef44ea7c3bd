/*
 * Holds the app's remote configuration and answers payment, ads, mission, source and reading-view
 * questions from it. fetchConfig loads a Config from a remote JSON endpoint or from the
 * preferences cache, falling back to a bundled asset, and stores the result in _config. Every
 * getter reads through config, which prefers _config, else parses the cached preference string on
 * each access, else uses Config.empty. Calling fetchConfig before the getters therefore avoids
 * repeated parsing and empty defaults. One shared instance comes from getInstance.
 */
package com.android.apps.repository.config

import android.content.Context
import android.util.Log
import com.android.apps.extensions.readAssets
import com.android.apps.utils.prefs.Preferences
import com.android.apps.utils.prefs.get
import com.android.apps.utils.prefs.put
import com.apps.library.missions.MissionManager
import com.apps.library.missions.model.MissionInfo
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.reactivex.rxjava3.core.BackpressureStrategy
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.Reader

class ConfigRepository {
    /**
     * Stays null until a fetchConfig stream emits or falls back; nothing else assigns it.
     */
    private var _config: Config? = null

    /**
     * An empty cache yields null so config falls through to Config.empty; the parsed result is not
     * kept in _config, so each config access re-parses.
     */
    private fun parseConfigFromCached(): Config? {
        val cache: String = Preferences.default.get(PREFS_KEY_CONFIG_DATA, "")
        return when {
            cache.isNullOrEmpty() -> null
            else -> MissionManager.getGson().fromJson<Config>(cache, Config::class.java)
        }
    }

    private fun readConfigFromAssets(context: Context): String {
        return readAssets(context, "$CONFIG.json")
    }

    /**
     * On a first run with an empty cache the asset JSON is also written to preferences, so later
     * parseConfigFromCached calls find it; malformed JSON throws from fromJson.
     */
    private fun readConfigStringFromCachedOrAssets(context: Context): Config {
        val fromCache: String = Preferences.default.get(PREFS_KEY_CONFIG_DATA, "")
        val json = when {
            fromCache.isNullOrEmpty() -> readConfigFromAssets(context).also { Preferences.default.put(PREFS_KEY_CONFIG_DATA, it) }
            else -> fromCache
        }

        return MissionManager.getGson().fromJson<Config>(json, Config::class.java)
    }

    enum class PaymentMethod {
        GOOGLE,
        PAYPAL
    }

    /**
     * Both conditions are needed: paymentMethod must equal "subscription" exactly and the
     * subscription SKU must be non-empty.
     */
    fun isEnableSubscription(): Boolean {
        return "subscription".equals(config.paymentMethod) && subscriptionSku.isNotEmpty()
    }

    val paypalIAPCountries get() = config.paypalIAPCountries

    val paypalPrice get() = config.paypalIAPPrice

    /**
     * PayPal is chosen only for a listed country (or an "all" entry) while subscriptions are off;
     * for example a listed country with subscriptions enabled still gets GOOGLE.
     */
    fun getPaymentMethod(countryCode: String): PaymentMethod {
        return if (isPaymentPaypal(countryCode) && !isEnableSubscription()) PaymentMethod.PAYPAL else PaymentMethod.GOOGLE
    }

    fun isPaymentPaypal(countryCode: String): Boolean {
        return paypalIAPCountries.contains(countryCode)
                || paypalIAPCountries.contains("all")
    }

    /**
     * A missing count defaults to 3.
     */
    fun numCountForAdsChapter() = config.numCountToShowAdChapter ?: 3

    fun getZoomScript(sources: String): String? = config.zoomScript.get(sources)

    val moreAppPublisher get() = config.moreApps

    val forumPackage get() = config.forum ?: ""

    val website get() = config.website

    val email get() = config.email

    val rateAtStartup get() = config.rateAtStartup

    val trialTime get() = config.trialTime ?: 0


    /**
     * The first matching host wins; readmanganato reuses the "manganelo" key, and any unlisted
     * URL, or a listed host without a configured or built-in pattern, gives an empty pattern.
     */
    fun getImagePattern(baseUrl: String): String {
        if (baseUrl.contains("https://mangakakalot.com/")) {
            return config.imagesPattern?.get("mangakakalot") ?: ".container-chapter-reader > img"
        }
        if (baseUrl.contains("https://manganelo.com/")) {
            return config.imagesPattern?.get("manganelo") ?: ".container-chapter-reader > img"
        }
        if (baseUrl.contains("https://readmanganato.com/")) {
            return config.imagesPattern?.get("manganelo") ?: ".container-chapter-reader > img"
        }

        if (baseUrl.contains("https://www.nettruyen.com/")) {
            return config.imagesPattern?.get("nettruyen") ?: ".page-chapter > img"
        }
        if (baseUrl.contains("https://loveheaven.net/")) {
            return config.imagesPattern?.get("loveheaven") ?: ""
        }
        if (baseUrl.contains("https://manga1001.com/")) {
            return config.imagesPattern?.get("mangajp") ?: ""
        }
        return ""
    }


    /**
     * A null country list disables missions everywhere; an "all" entry enables every country.
     */
    fun isMissionEnabled(countryCode: String): Boolean {
        return config.missionCountries?.let {
            it.contains(countryCode) || it.contains("all")
        } ?: false
    }

    /**
     * Looks up the country's mission first, then the "default" entry; null when missions are
     * disabled or the missions map is null.
     */
    fun getMissions(countryCode: String): MissionInfo? {
        return if (isMissionEnabled(countryCode)) {
            config.missions?.let {
                it[countryCode] ?: it[KEY_DEFAULT]
            }
        } else null
    }

    fun isSupportedCountry(countryCode: String): Boolean {
        return countries.contains(countryCode) || countries.contains("all")
    }

    /**
     * With subscriptions enabled this returns the subscription SKU; iAPProVersionSKU below always
     * returns iapProVersion.
     */
    val iAPProVersion get() =
        if (isEnableSubscription()) subscriptionSku else config.iapProVersion

    val iAPProVersionSKU get() = config.iapProVersion

    fun forceUpdateTargetPackage() = config.forceUpdate.packageID

    val slackWekHookURL get() = slackWebHook

    fun enableSentry() = config.sentry ?: true

    val showNewUpdate get() = config.showNewUpdate ?: false

    val slackWebHook get() = config.slackWebHook ?: ""

    val slackWebHookDebug get() = config.slackWebHookDebug ?: ""

    val subscriptionSku: String get() = config.subscriptionSku ?: ""

    val countries get() = config.countries

    /**
     * Resolution order is fetched config, then the cached preference JSON, then Config.empty, so
     * getters never see null here.
     */
    val config: Config get() = _config ?: parseConfigFromCached() ?: Config.empty

    val captcha get() = this.config.captcha

    val defaultCountryCode get() = this.config.defaultCountryCode

    val lockChapter: Config.LockChapter get() = this.config.lockChapter ?: Config.LockChapter.default()

    val enableIAP get() = this.config.enableIAP ?: false

    /**
     * A disabled block returns null even if ads are listed; otherwise the country entry wins over
     * "default".
     */
    fun getInternalAd(countryCode: String): Config.InternalAd.DataAds? {
        if (!this.config.internalAd.enable) {
            return null
        }
        return this.config.internalAd.ads[countryCode] ?: this.config.internalAd.ads[KEY_DEFAULT]
    }

    fun getInternalAdPro(countryCode: String): Config.InternalAd.DataAds? {
        if (!this.config.internalAdPro.enable) {
            return null
        }
        return this.config.internalAdPro.ads[countryCode] ?: this.config.internalAdPro.ads[KEY_DEFAULT]
    }

    /**
     * Scans sources in list order and returns the first whose codes contain location or whose
     * langCode appears, ignoring case, inside langCode; for example langCode "en-US" matches a
     * source "en". Sources with null codes are skipped.
     */
    fun getLanguageFromSources(location: String, langCode: String): String {
        this.config.sources?.forEach { source ->
            if (source.codes?.let {
                    it.contains(location) || langCode.contains(source.langCode, true)
                } ?: false
            ) {
                return source.langCode
            }
        }

        return sourceDefault
    }

    /**
     * Unlike getLanguageFromSources, the test here is case-sensitive and checks the source's
     * langCode containing the given langCode, so "en" matches a source "en" but "en-US" does not.
     */
    fun isSupportSource(location: String, langCode: String): Boolean {
        this.config.sources?.forEach { source ->
            if (source.codes?.let { it.contains(location) || source.langCode.contains(langCode) } ?: false) {
                return true
            }
        }
        return false
    }

    /**
     * Takes the first source flagged isDefault; with none, or no sources, "en" is used.
     */
    val sourceDefault: String
        get() = this.config.sources?.firstOrNull { it.isDefault == true }?.langCode ?: "en"

    val sources get() = this.config.sources

    fun supportAdult() = this.config.supportAdult

    val forceActions get() = this.config.forceActions ?: emptyList()

    fun isForceUpdate() = this.config.forceUpdate.enable

    val adsBackFromReading get() = this.config.ads.backFromReading

    val adsSearch get() = this.config.ads.search

    val maxHeight get() = this.config.maxHeight ?: 5000

    val iMGHeaderLeftMenu get() = this.config.imgHeaderLeftMenu

    fun isSourceHasReadingView(source: String): Boolean {
        val requireReadingView =
            this.config.sources?.firstOrNull { it.langCode.equals(source, true) }?.readingView
        // The result is false when no source matches or its readingView is null or empty, and true
        // for any other value, "v1" included.
        if (requireReadingView != "v1" && requireReadingView.isNullOrEmpty()) {
            return false
        }
        return true
    }

    /**
     * Known hosts map to a language code; any other URL maps to "", which matches only a source
     * whose langCode is empty. The result is true when the matched source has a non-empty
     * readingView.
     */
    fun isNewReadingView(url: String): Boolean {
        val langCode =
            when {
                url.contains("https://mangakakalot.com/") -> "en"
                url.contains("https://manganelo.com/") -> "en"
                url.contains("https://readmanganato.com/") -> "en"
                url.contains("https://www.nettruyen.com/") -> "vi"
                url.contains("https://nhattruyen.com/") -> "vi"
                url.contains("https://truyenchon.com/") -> "vi"
                url.contains("https://loveheaven.net/") -> "ja"
                else -> ""
            }
        val requireReadingView =
            this.config.sources?.firstOrNull { it.langCode.equals(langCode, true) }?.readingView
        return requireReadingView == "v1" || !requireReadingView.isNullOrEmpty()
    }


    /**
     * True only when testing equals 5 exactly.
     */
    fun isTesting() = this.config.testing == 5

    /**
     * The remote branch runs a blocking HTTP GET on the io scheduler with a 10 second timeout and
     * emits one Config then completes. A success is kept in _config and preferences; any error is
     * replaced by the cached or asset config, so subscribers see a network failure only if that
     * fallback also throws.
     */
    fun fetchConfig(context: Context, isFromRemote: Boolean): Flowable<Config> {
        return when (isFromRemote) {
            true -> Flowable.create<Config>({ emitter ->
                val gson = MissionManager.getGson()
                val (_, _, result) = URL.httpGet()
                    .timeout(10000)
                    .responseObject(object : ResponseDeserializable<Config> {
                        // An anonymous TypeToken subclass carries the Config type for Gson's
                        // reflection.
                        override fun deserialize(reader: Reader): Config? = gson.fromJson(reader, object : TypeToken<Config>() {}.type)
                    })
                when (result) {
                    is Result.Success -> {
                        emitter.onNext(result.value)
                        emitter.onComplete()
                    }
                    is Result.Failure -> {
                        emitter.onError(result.error)
                        Unit
                    }
                }
            }, BackpressureStrategy.LATEST)
                    .subscribeOn(Schedulers.io())
                    .doOnNext { Log.w("UIConfig", "Retrieved;URL=$URL") }
                    .doOnNext { config -> // cached config
                        this._config = config
                        // Serialized with a new Gson instance, while reads in this class go
                        // through MissionManager.getGson.
                        Preferences.default.put(PREFS_KEY_CONFIG_DATA, Gson().toJson(config))
                    }
                    .onErrorReturn { error ->
                        Log.d("UIConfig", "Failed to retrieved", error)
                        readConfigStringFromCachedOrAssets(context).also {
                            this._config = it
                        }
                    }

            else -> Flowable.fromCallable {
                // The local branch has no scheduler of its own, so the read runs on whatever
                // thread subscribes.
                readConfigStringFromCachedOrAssets(context).also {
                    this._config = it
                }
            }
        }
    }

    companion object {
        private const val PREFS_PREFIX = "com.android.apps.utils.default"
        private const val PREFS_KEY_CONFIG_DATA = "$PREFS_PREFIX.UIConfig.data"
        private const val CONFIG = "config"
        private const val KEY_DEFAULT = "default"
        private const val URL = "https://config-server.example/json/app_config.json"
        private const val DEFAULT_TIMEOUT = 7000

        private var INSTANCE: ConfigRepository? = null

        /**
         * Creates the instance on the first call; the null check is repeated inside the class lock
         * so a caller that waited there keeps the instance another caller just created.
         */
        fun getInstance(): ConfigRepository {
            return INSTANCE ?: synchronized(ConfigRepository::class.java) {
                if (INSTANCE == null) {
                    INSTANCE = ConfigRepository()
                }
                return INSTANCE!!
            }
        }
    }
}
