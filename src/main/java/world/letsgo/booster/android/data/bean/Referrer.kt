package world.letsgo.booster.android.data.bean

import json.JsonField

/**
 * Unlike the other beans, referGid defaults to an empty string rather than null.
 */
data class Referrer(
    @JsonField("gid")
    var referGid: String = "",
    @JsonField("time")
    var referTime: Long = 0,
    @JsonField("hours")
    var referGivenTime: Int = 0
)
