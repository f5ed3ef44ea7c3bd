package com.apps.library.missions

import android.content.Context
import android.content.SharedPreferences
import com.apps.library.missions.model.MissionInfo
import com.apps.library.missions.model.Time
import com.google.gson.typeadapters.RuntimeTypeAdapterFactory
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.core.requests.CancellableRequest
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import java.io.Reader
import java.util.concurrent.TimeUnit

/**
 * Quản lí chương trình nhiệm vụ
 */
object MissionManager {

    /**
     * Lets the host app handle the total reward button.
     */
    interface OnClaimTotalRewardClick {
        fun onClick(context: Context)
    }

    private var prefs: SharedPreferences? = null

    internal var onClaimTotalRewardButtonClick: OnClaimTotalRewardClick? = null
    internal var data: MissionInfo? = null
        private set
    internal var currentTimeMillis = System.currentTimeMillis()

    /**
     * Mission JSON is decoded by its "type" field into the subtype registered in
     * MissionInfo.missionTypes.
     */
    fun getGson(): Gson {

        val base = MissionInfo.Mission::class.java
        val typeAdapterFactory = RuntimeTypeAdapterFactory.of(
            base, "type",
            true
        )
        MissionInfo.getMissionTypes<MissionInfo.Mission>().forEach {
            typeAdapterFactory.registerSubtype(it.value, it.key)
        }
        return GsonBuilder().registerTypeAdapterFactory(typeAdapterFactory).create()
    }

    fun getPrefs(): SharedPreferences {
        // Every prefs access throws until init has been called.
        return prefs ?: throw IllegalAccessException("Prefs is null")
    }

    /**
     * Đăng kí hành động khi người dùng nhấn vào nút nhận quà phần thưởng tổng
     */
    fun registerOnClaimTotalRewardClick(action: OnClaimTotalRewardClick) {
        this.onClaimTotalRewardButtonClick = action
    }

    fun init(context: Context) {
        prefs = context.getSharedPreferences(MISSION_PREFS_NAME, Context.MODE_PRIVATE)
        // Must follow the prefs assignment, since it reads prefs through getPrefs.
        setDateStartUsage()

    }

    //check nhiệm vụ nghe truyện đã hoàn thành chưa
    fun isMissionCompleted() = getPrefs().getBoolean(MISSION_COMPLETED, false)

    /**
     * Hàm được gọi khi nhận thưởng
     */
    fun claimReward(mission: MissionInfo.Mission): Boolean {
        var resultSuccess = false

        // A copy: the set SharedPreferences returns must not be changed and put back.
        val currentClaimedMissions =
            getPrefs().getStringSet(CLAIMED_MISSIONS, mutableSetOf())!!.toMutableSet()

        // Each mission id pays out at most once; a repeat claim returns false and changes nothing.
        if (currentClaimedMissions.contains(mission.id).not()) {
            // The earning is converted with toInt, so any fractional part is dropped.
            val newTotalReward = getTotalReward() + mission.earning.toInt()
            currentClaimedMissions.add(mission.id)

            getPrefs().edit().apply {
                putStringSet(CLAIMED_MISSIONS, currentClaimedMissions)
                putInt(TOTAL_REWARD, newTotalReward)
                apply()
            }
            resultSuccess = true
        }

        return resultSuccess
    }

    fun isMissionClaimed(id: String): Boolean {
        val currentClaimedMissions =
            getPrefs().getStringSet(CLAIMED_MISSIONS, mutableSetOf())!!
        return currentClaimedMissions.contains(id)
    }

    /**
     * Trả về phần thưởng tổng mà người dùng đã kiếm được ( tổng toàn bộ phần thưởng trong các nhiệm vụ đã nhận)
     */
    fun getTotalReward(): Int {
        // Writes an explicit 0 the first time so the key exists from then on.
        if (!getPrefs().contains(TOTAL_REWARD)) {
            getPrefs().edit().apply {
                putInt(TOTAL_REWARD, 0)
                apply()
            }
        }

        return getPrefs().getInt(TOTAL_REWARD, 0)
    }

    /**
     * Cập nhật tổng phần thưởng tích lũy khi nhận quà / sử dụng quà
     */
    fun updateTotalReward(value: Int) {
        getPrefs().edit().apply {
            putInt(TOTAL_REWARD, value)
            apply()
        }
    }


    /**
     * Gọi khi mở app
     */
    fun setDateStartUsage() {
        val prefs = getPrefs()
        // Only the first launch is recorded; later calls leave the time as it was.
        if (!prefs.contains(FIRST_USAGE_TIMES)) {
            prefs.edit().putLong(FIRST_USAGE_TIMES, System.currentTimeMillis()).apply()
        }
    }

    /**
     * Trả về số ngày mà người dùng đã sử dụng ứng dụng
     */
    fun getTotalUsageDate(): Int {
        // Without a saved time the difference is 0, so the result is 1.
        val firstUsageTime = getPrefs().getLong(FIRST_USAGE_TIMES, System.currentTimeMillis())
        val usageTime = System.currentTimeMillis() - firstUsageTime
        // Counting starts at 1: on the first day the result is 1, and after 36 hours it is 2.
        return TimeUnit.MILLISECONDS.toDays(usageTime).toInt() + 1
    }

    fun getCurrentTimes(handler: (Request, Response, Result<Time, FuelError>) -> Unit): CancellableRequest {
        val gson = Gson()
        // Sends a plain HTTP request to a public time service; the handler receives the parsed
        // Time or a FuelError.
        return "http://worldtimeapi.org/api/ip".httpGet().responseObject(object : ResponseDeserializable<Time> {
            override fun deserialize(reader: Reader): Time {
                return gson.fromJson<Time>(reader, object : TypeToken<Time>() {}.type)
            }
        }, handler)
    }

    fun setData(missionInfo: MissionInfo){
        data = missionInfo
    }

    /**
     * Tăng thời gian nghe truyện
     */
    fun increaseListenTime(){
        getPrefs().let { pref ->
            var listenTime = pref.getInt(LISTEN_TIME,0)
            // The counter goes up by one per call; the caller decides how much time one call
            // stands for.
            pref.edit().putInt(LISTEN_TIME,++listenTime).apply()
        }
    }

}
