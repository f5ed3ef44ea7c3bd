/*
 * Holds one configured action, filled by Gson with latest_version mapped to lastVersion, and makes
 * it Parcelable by hand. getActionType turns the free-form type string into the ForceActionType
 * enum. writeToParcel and Creator.createFromParcel must keep the same field order and encoding,
 * since a Parcel is read back strictly in sequence.
 */
package com.android.library.force.action.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.util.Locale

data class ForceActionModel(
  val type: String,
  val at: String?,
  val title: String?,
  val id: String?,
  val enable: Boolean?,
  @SerializedName("latest_version")
  val lastVersion: String?,
  val version: String?
) : Parcelable {

  fun getActionType(): ForceActionType {
    // Trimmed and lowercased with Locale.ROOT, so " Install " gives INSTALL; any unrecognised
    // string falls back to RATE.
    return when (type.trim().lowercase(Locale.ROOT)) {
      "recommend_rate" -> ForceActionType.RECOMMEND_RATE
      "force_update_app" -> ForceActionType.UPDATE
      "open_uri" -> ForceActionType.OPEN_URI
      "rate" -> ForceActionType.RATE
      "recommend_install" -> ForceActionType.RECOMMEND_INSTALL
      "subscribe_youtube" -> ForceActionType.SUBSCRIBE_YOUTUBE
      "recommend_update_app" -> ForceActionType.RECOMMEND_UPDATE
      "install" -> ForceActionType.INSTALL
      else -> ForceActionType.RATE
    }
  }

  override fun describeContents(): Int {
    return 0
  }

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeString(type)
    parcel.writeString(at)
    parcel.writeString(title)
    parcel.writeString(id)
    // presence flag, then the value
    if (enable != null) {
      parcel.writeInt(1)
      parcel.writeInt(if (enable) 1 else 0)
    } else {
      parcel.writeInt(0)
    }
    parcel.writeString(lastVersion)
    parcel.writeString(version)
  }

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<ForceActionModel> = Creator()
  }

  class Creator : Parcelable.Creator<ForceActionModel> {
    override fun createFromParcel(parcel: Parcel): ForceActionModel {
      return ForceActionModel(
        type = parcel.readString()!!,
        at = parcel.readString(),
        title = parcel.readString(),
        id = parcel.readString(),
        enable = if (parcel.readInt() != 0) parcel.readInt() != 0 else null,
        lastVersion = parcel.readString(),
        version = parcel.readString()
      )
    }

    override fun newArray(size: Int): Array<ForceActionModel?> {
      return arrayOfNulls(size)
    }
  }

  enum class ForceActionType {
    RATE,
    INSTALL,
    SUBSCRIBE_YOUTUBE,
    OPEN_URI,
    UPDATE,
    RECOMMEND_RATE,
    RECOMMEND_INSTALL,
    RECOMMEND_UPDATE
  }
}
