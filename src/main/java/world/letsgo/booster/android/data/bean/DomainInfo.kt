/*
 * Gson-mapped holder for a JSON object with help, snihost, init, purchase, general and media keys;
 * every field is nullable and defaults to null, so absent keys stay null.
 */
package world.letsgo.booster.android.data.bean

import com.google.gson.annotations.SerializedName

data class DomainInfo(
    @SerializedName(value = "help")
    var helpUrl: String? = null,

    @SerializedName(value = "snihost")
    var sniHost: List<String>? = null,

    @SerializedName(value = "init")
    var initIp: String? = null,

    @SerializedName(value = "purchase")
    var purchaseIp: String? = null,

    @SerializedName(value = "general")
    var generalIp: String? = null,

    @SerializedName(value = "media")
    var media: String? = null
)
