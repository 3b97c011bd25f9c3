/*
 * One entry of the rewards list in ReferrersData, which Gson maps from the gid, time and hours
 * keys.
 */
package world.letsgo.booster.android.data.bean

import com.google.gson.annotations.SerializedName

data class Referrer(
    @SerializedName("gid")
    var referGid: String = "",
    @SerializedName("time")
    var referTime: Long = 0,
    @SerializedName("hours")
    var referGivenTime: Int = 0
)
