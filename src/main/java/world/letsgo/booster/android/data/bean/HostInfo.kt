/*
 * Gson-mapped holder for host settings read from JSON keys; every field is a nullable var with a
 * null default, so a missing key leaves null.
 */
package world.letsgo.booster.android.data.bean

import com.google.gson.annotations.SerializedName

data class HostInfo(
        @SerializedName("media")
        var media: String? = null,
        @SerializedName("help")
        var helpUrl: String? = null,
        @SerializedName("snihost")
        var sniHost: List<String>? = null,
        @SerializedName("init")
        var initIp: String? = null,
        @SerializedName("purchase")
        var purchaseIp: String? = null,
        @SerializedName("general")
        var generalIp: String? = null

)
