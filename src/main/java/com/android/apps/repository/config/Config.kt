/*
 * Models a remote app configuration as data classes that Gson fills from JSON. Each
 * @SerializedName gives the JSON key for its property, and properties without one use their own
 * name as the key. Nested classes describe sub-objects of the same document: the update prompt,
 * internal ad entries, ad switches, content sources and chapter locking. Config.empty builds a
 * fallback instance with neutral values, and LockChapter.default supplies its chapter-locking
 * part.
 */
package com.android.apps.repository.config

import com.android.apps.model.Item
import com.android.library.force.action.models.ForceActionModel
import com.apps.library.missions.model.MissionInfo
import com.google.gson.annotations.SerializedName

/**
 * Properties typed as nullable, such as moreApps, sources or lockChapter, can come back null when
 * the JSON leaves them out, so callers must handle null there.
 */
data class Config(
    @SerializedName("force_update")
    val forceUpdate: ForceUpdate,
    @SerializedName("more_apps")
    val moreApps: String?,
    @SerializedName("menu_cover")
    val imgHeaderLeftMenu: String,
    @SerializedName("rate_at_startup")
    val rateAtStartup: Int,
    @SerializedName("iap_pro_version")
    val iapProVersion: String,
    @SerializedName("zoom_script")
    val zoomScript: Map<String, String>,
    @SerializedName("images_pattern")
    val imagesPattern: Map<String, String>?,
    val testing: Int,
    @SerializedName("default_country_code")
    val defaultCountryCode: String,
    val countries: List<String>,
    @SerializedName("internal_ad")
    val internalAd: InternalAd,
    @SerializedName("internal_ad_pro")
    val internalAdPro: InternalAd,
    @SerializedName("country_mission")
    val missionCountries: List<String>?,
    val missions: Map<String, MissionInfo>?,
    val ads: Ads,

    @SerializedName("force_actions")
    val forceActions: List<ForceActionModel>?,
    val sources: List<Sources>?,
    @SerializedName("slack_webhook")
    val slackWebHook: String?,
    @SerializedName("slack_webhook_debug")
    val slackWebHookDebug: String?,
    @SerializedName("support_adult")
    val supportAdult: Boolean,
    val captcha: Boolean,
    val website: String?,
    val email: String?,
    @SerializedName("paypal_iap_countries")
    val paypalIAPCountries: List<String>,
    @SerializedName("paypal_iap_price")
    val paypalIAPPrice: List<Float>,
    @SerializedName("enable_iap")
    val enableIAP: Boolean?,
    @SerializedName("max_height")
    val maxHeight: Int?,
    @SerializedName("show_new_update")
    val showNewUpdate: Boolean?,
    @SerializedName("trial_time")
    val trialTime: Int?,
    @SerializedName("payment_method")
    val paymentMethod: String?,
    @SerializedName("subscription_sku")
    val subscriptionSku: String?,

    val sentry: Boolean?,
    @SerializedName("chapter_ad_count")
    val numCountToShowAdChapter: Int?,
    val forum: String?,

    @SerializedName("lock_chapter")
    val lockChapter: LockChapter?,
) {

    companion object {
        /**
         * A custom getter, so every read of Config.empty builds a new instance rather than sharing
         * one. Strings are empty and collections are empty, except countries, which holds the
         * single entry "all". Flags are false except sentry, which is true. maxHeight is 5000,
         * numCountToShowAdChapter is 3, and lockChapter comes from LockChapter.default().
         */
        val empty: Config
            get() = Config(
                forceUpdate = ForceUpdate(false, ""),
                moreApps = "",
                zoomScript = emptyMap(),
                imagesPattern = emptyMap(),
                testing = 0,
                imgHeaderLeftMenu = "",
                rateAtStartup = 0,
                defaultCountryCode = "",
                countries = listOf("all"),
                internalAd = InternalAd(false, emptyMap()),
                internalAdPro = InternalAd(false, emptyMap()),
                missionCountries = emptyList(),
                missions = emptyMap(),
                ads = Ads(false,false),
                forceActions = emptyList(),
                sources = emptyList(),
                slackWebHook = "",
                slackWebHookDebug = "",
                captcha = false,
                supportAdult = false,
                website = "",
                email = "",
                paypalIAPCountries = emptyList(),
                paypalIAPPrice = emptyList(),
                enableIAP = false,
                maxHeight = 5000,
                showNewUpdate = false,
                trialTime = 0,
                paymentMethod = "",
                subscriptionSku = "",
                iapProVersion = "",
                sentry = true,
                numCountToShowAdChapter = 3,
                forum = "",
                lockChapter = LockChapter.default()
            )
    }

    // The JSON key "package" maps to packageID. Config.empty uses enable false with an empty
    // package.
    data class ForceUpdate(
        val enable: Boolean,
        @SerializedName("package")
        val packageID: String
    )

    // Ad entries are keyed by string in ads. Config.empty uses a disabled instance with an empty
    // map.
    data class InternalAd(
        val enable: Boolean,
        val ads: Map<String, DataAds>
    ) {
        /**
         * Extends Item, so each entry can be passed wherever an Item is expected.
         */
        data class DataAds(
            val icon: String,
            val title: String,
            val uri: String
        ) : Item()
    }

    // Has the same shape as InternalAd, but its entries sit under the key "data" and are Data
    // values that also extend Item.
    data class Announcement(
        val enable: Boolean,
        val data: Map<String, Data>
    ) {
        data class Data(
            val icon: String,
            val title: String,
            val uri: String
        ) : Item()
    }

    // Two switches, with the JSON key "back_from_reading" mapping to backFromReading. Config.empty
    // sets both to false.
    data class Ads(
        @SerializedName("back_from_reading")
        val backFromReading: Boolean,
        val search: Boolean
    )

    // The snake_case keys is_default, lang_code and reading_view map to camelCase properties.
    // codes and readingView are nullable and may be absent for a source.
    data class Sources(
        val id: String,
        val title: String,
        @SerializedName("is_default")
        val isDefault: Boolean,
        val codes: List<String>?,
        @SerializedName("lang_code")
        val langCode: String,
        @SerializedName("reading_view")
        val readingView: String?
    )

    // The JSON keys lock_rate and lock_from_chapter map to lockRate and lockFromChapter.
    data class LockChapter(
        val enable: Boolean,
        @SerializedName("lock_rate")
        val lockRate: Float,
        @SerializedName("lock_from_chapter")
        val lockFromChapter: Int
    ) {
        companion object {
            /**
             * Builds a disabled lock with rate 0.0f and starting chapter 0. Config.empty uses it
             * as its lockChapter value.
             */
            fun default(): LockChapter = LockChapter(
                false,
                0.0f,
                0
            )
        }
    }
}
