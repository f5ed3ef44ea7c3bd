/*
 * Models a reward-mission list read through Gson-annotated fields, and decides for each kind of
 * mission whether it is done and what progress text to show. Each Mission subclass overrides
 * isValid and getProgressString, and some also override action. Every progress string either calls
 * isValid or repeats its logic, so the text and the check read the same state. That state is one
 * private SharedPreferences file named MISSION_PREFS_NAME: some missions only read counters kept
 * there, while taps and install checks write flags into it. getMissionTypes ties each type string
 * to the subclass it is parsed into.
 */
package com.apps.library.missions.model

import android.content.Context
import android.view.View
import androidx.core.content.edit
import com.apps.library.missions.FIRST_USAGE_TIMES
import com.apps.library.missions.LISTEN_TIME
import com.apps.library.missions.MISSION_PREFS_NAME
import com.apps.library.missions.OPENED_STORE
import com.apps.library.missions.SHARE_FACEBOOK
import com.apps.library.missions.MissionManager
import com.apps.library.missions.R
import com.apps.library.missions.extensions.goStore
import com.apps.library.missions.extensions.isAppInstalled
import com.apps.library.missions.extensions.openUri
import com.apps.library.missions.extensions.shareFB
import com.google.gson.annotations.SerializedName
import java.util.concurrent.TimeUnit

/**
 * Pairs a currency string with the mission list; as a data class it gets value equality and copy
 * over both fields.
 */
data class MissionInfo(
        val currency: String,
        val list: List<Mission>,
) {
    companion object {
        /** Maps each mission type string to the class it is parsed into. */
        @Suppress("UNCHECKED_CAST")
        fun <T : Mission> getMissionTypes(): Map<String, Class<T>> = mapOf(
                Mission.MissionType.USAGE_TIME.type to UsageTimeMission::class.java,
                Mission.MissionType.LISTEN_TIME.type to ListenTimeMission::class.java,
                Mission.MissionType.INSTALL_APP.type to InstallAppMission::class.java,
                Mission.MissionType.OPEN_STORE.type to OpenStoreMission::class.java,
                Mission.MissionType.SHARE_FB.type to ShareFBMission::class.java,
                Mission.MissionType.INSTALL_APP_V2.type to InstallAppV2Mission::class.java,
                Mission.MissionType.OPEN_YOUTUBE.type to OpenYoutubeMission::class.java,
        ) as Map<String, Class<T>>
    }

    /**
     * Supplies fallback behaviour: isValid always returns false, progress is empty, there is no
     * icon and no tap action, so a kind with no overrides always shows as incomplete.
     */
    open class Mission(
            val id: String,
            val type: String,
            val title: String,
            val notice: String? = "",
            val earning: Long,
    ) {
        @Suppress("unused")
        enum class MissionType(val type: String) {
            USAGE_TIME("usage_time"),
            LISTEN_TIME("listen_time"),
            INSTALL_APP("install_app"),
            INSTALL_APP_V2("install_app_v2"),
            OPEN_STORE("open_store"),
            SHARE_FB("share_fb"),
            OPEN_YOUTUBE("open_youtube")
        }

        open val isSupportIcon: Boolean get() = false
        open val iconString: String get() = ""
        open val nameString: String get() = ""

        open fun getProgressString(context: Context): String {
            return ""
        }

        open fun isValid(context: Context): Boolean {
            return false
        }

        /**
         * Null means the mission has no tap handler; the overriding getters build a new listener
         * on every read.
         */
        open val action: View.OnClickListener? get() = null

    }

    class UsageTimeMission(
            id: String,
            type: String,
            val day: Int,
            title: String,
            notice: String = "",
            earning: Long,
    ) : Mission(
            id = id,
            type = type,
            title = title,
            notice = notice,
            earning = earning,
    ) {
        override fun getProgressString(context: Context): String {
            val prefs = context.getSharedPreferences(MISSION_PREFS_NAME, Context.MODE_PRIVATE)
            // If FIRST_USAGE_TIMES was never stored, the default is the current time, so the
            // duration is zero and the count starts at day 1.
            val duration = MissionManager.currentTimeMillis - prefs.getLong(FIRST_USAGE_TIMES, MissionManager.currentTimeMillis)
            // Counts whole elapsed days plus one: 50 hours after first use, toDays gives 2, so
            // this is day 3; with day = 3, the text is "3/3 (completed text)".
            val days = TimeUnit.MILLISECONDS.toDays(duration) + 1

            // Once the target is reached, the text shows day/day, so extra days never show as more
            // than the target.
            return if (days >= day) "$day/$day (${context.getString(R.string.text_completed)})" else "$days/$day"
        }

        override fun isValid(context: Context): Boolean {
            val prefs = context.getSharedPreferences(MISSION_PREFS_NAME, Context.MODE_PRIVATE)
            val duration = MissionManager.currentTimeMillis - prefs.getLong(FIRST_USAGE_TIMES, MissionManager.currentTimeMillis)
            val days = TimeUnit.MILLISECONDS.toDays(duration) + 1
            // Uses the same computation as getProgressString, so the text and this check always
            // agree.
            return days >= day
        }
    }

    class ListenTimeMission(
            id: String,
            type: String,
            val count: Int,
            title: String,
            notice: String = "",
            earning: Long,
    ) : Mission(
            id = id,
            type = type,
            title = title,
            notice = notice,
            earning = earning,
    ) {

        override fun getProgressString(context: Context): String {
            val prefs = context.getSharedPreferences(MISSION_PREFS_NAME, Context.MODE_PRIVATE)
            // A missing LISTEN_TIME counts as 0.
            val listenTime = prefs.getInt(LISTEN_TIME, 0)

            // For example, listenTime 7 with count 5 shows "5/5 (completed text)", and listenTime
            // 3 shows "3/5".
            return if (listenTime >= count) "$count/$count (${context.getString(R.string.text_completed)})" else "$listenTime/$count"
        }

        override fun isValid(context: Context): Boolean {
            val prefs = context.getSharedPreferences(MISSION_PREFS_NAME, Context.MODE_PRIVATE)
            return prefs.getInt(LISTEN_TIME, 0) >= count
        }
    }

    open class InstallAppMission(
            id: String,
            type: String,
            @SerializedName("package_id")
            val packageId: String,
            title: String,
            notice: String = "",
            earning: Long,
    ) : Mission(
            id = id,
            type = type,
            title = title,
            notice = notice,
            earning = earning,
    ) {
        override fun getProgressString(context: Context): String {

            // Calling isValid here can write to preferences, so building the text can also update
            // the cached install flag.
            return if (isValid(context)) context.getString(R.string.text_completed) else context.getString(R.string.text_not_installed)
        }

        override fun isValid(context: Context): Boolean {
            val prefs = context.getSharedPreferences(MISSION_PREFS_NAME, Context.MODE_PRIVATE)
            // The cache key is the package id itself, so an InstallAppV2Mission with the same
            // package id shares this flag.
            var valid = prefs.getBoolean(packageId, false)

            // Only a false or missing flag triggers a fresh install check; once true is stored, it
            // stays true even if the app is removed later.
            if (!valid) {
                valid = context.isAppInstalled(packageId)
                // Stores the result whether it is true or false.
                prefs.edit { putBoolean(packageId, valid) }
            }

            return valid
        }

        /**
         * Opens the store page for packageId through goStore.
         */
        override val action: View.OnClickListener get() = View.OnClickListener { it.context.goStore(packageId) }
    }

    class OpenYoutubeMission(
            id: String,
            type: String,
            val link: String,
            title: String,
            notice: String? = "",
            earning: Long,
    ) : Mission(
            id = id,
            type = type,
            title = title,
            notice = notice,
            earning = earning,
    ) {
        override fun getProgressString(context: Context): String {

            return if (isValid(context)) context.getString(R.string.text_completed) else context.getString(R.string.text_incomplete)
        }

        override fun isValid(context: Context): Boolean {
            val prefs = context.getSharedPreferences(MISSION_PREFS_NAME, Context.MODE_PRIVATE)

            // Completion is keyed by this mission's id, so each YouTube mission has its own flag.
            return prefs.getBoolean(id, false)
        }

        override val action: View.OnClickListener get() = View.OnClickListener { view ->
            view.context.getSharedPreferences(MISSION_PREFS_NAME, Context.MODE_PRIVATE).edit { putBoolean(id, true) }
            view.context.openUri(link)
        }
    }

    class OpenStoreMission(
            id: String,
            type: String,
            val uri: String,
            title: String,
            notice: String = "",
            earning: Long,
    ) : Mission(
            id = id,
            type = type,
            title = title,
            notice = notice,
            earning = earning,
    ) {
        override fun getProgressString(context: Context): String {

            return if (isValid(context)) context.getString(R.string.text_completed) else context.getString(R.string.text_incomplete)
        }

        override fun isValid(context: Context): Boolean {
            val prefs = context.getSharedPreferences(MISSION_PREFS_NAME, Context.MODE_PRIVATE)

            // OPENED_STORE is a single key, so every OpenStoreMission reads the same flag, and one
            // tap completes them all.
            return prefs.getBoolean(OPENED_STORE, false)
        }

        override val action: View.OnClickListener get() = View.OnClickListener {
            // As with the other tap missions, the flag is set before the uri is opened.
            it.context.getSharedPreferences(MISSION_PREFS_NAME, Context.MODE_PRIVATE).edit { putBoolean(OPENED_STORE, true) }
            it.context.openUri(uri)
        }
    }

    class ShareFBMission(
            id: String,
            type: String,
            val uri: String,
            title: String,
            notice: String = "",
            earning: Long,
    ) : Mission(
            id = id,
            type = type,
            title = title,
            notice = notice,
            earning = earning,
    ) {

        override fun getProgressString(context: Context): String {

            return if (isValid(context)) context.getString(R.string.text_completed) else context.getString(R.string.text_incomplete)
        }

        override fun isValid(context: Context): Boolean {
            val prefs = context.getSharedPreferences(MISSION_PREFS_NAME, Context.MODE_PRIVATE)

            // SHARE_FACEBOOK is likewise one key shared by every ShareFBMission.
            return prefs.getBoolean(SHARE_FACEBOOK, false)
        }

        override val action: View.OnClickListener get() = View.OnClickListener {
            it.context.getSharedPreferences(MISSION_PREFS_NAME, Context.MODE_PRIVATE).edit { putBoolean(SHARE_FACEBOOK, true) }
            // Because the flag is set before shareFB runs, completion does not depend on the share
            // going through.
            it.context.shareFB(uri)
        }
    }

    class InstallAppV2Mission(
            id: String,
            type: String,
            @SerializedName("package_id")
            val packageId: String,
            val uri: String,
            title: String,
            val icon: String,
            val name: String,
            notice: String? = "",
            earning: Long,
    ) : Mission(
            id = id,
            type = type,
            title = title,
            notice = notice,
            earning = earning,
    ) {
        /**
         * Of the shown subclasses, only this one turns icon support on and exposes its icon and
         * name strings.
         */
        override val isSupportIcon get() = true
        override val iconString: String get() = icon
        override val nameString: String get() = name
        override fun getProgressString(context: Context): String {

            return if (isValid(context)) context.getString(R.string.text_completed) else context.getString(R.string.text_not_installed)
        }

        /**
         * Uses the same cache-then-check logic as InstallAppMission, with the same packageId key.
         */
        override fun isValid(context: Context): Boolean {
            val prefs = context.getSharedPreferences(MISSION_PREFS_NAME, Context.MODE_PRIVATE)
            var valid = prefs.getBoolean(packageId, false)

            if (!valid) {
                valid = context.isAppInstalled(packageId)
                prefs.edit { putBoolean(packageId, valid) }
            }

            return valid
        }

        /**
         * Unlike InstallAppMission, a tap opens the given uri rather than calling goStore.
         */
        override val action: View.OnClickListener get() = View.OnClickListener { it.context.openUri(uri) }
    }
}
