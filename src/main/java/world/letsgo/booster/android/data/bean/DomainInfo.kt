package world.letsgo.booster.android.data.bean

import serialization.JsonKey

/**
 * Every field defaults to null, so any key absent from the JSON stays null.
 */
data class DomainInfo(
    @JsonKey(value = "help")
    var helpUrl: String? = null,

    @JsonKey(value = "snihost")
    var sniHost: List<String>? = null,

    @JsonKey(value = "init")
    var initIp: String? = null,

    @JsonKey(value = "purchase")
    var purchaseIp: String? = null,

    @JsonKey(value = "general")
    var generalIp: String? = null
)
