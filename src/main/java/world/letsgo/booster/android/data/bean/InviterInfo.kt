package world.letsgo.booster.android.data.bean

import serialization.JsonKey

/**
 * Flags are nullable, so null means the key was absent.
 */
data class InviterInfo(
    @JsonKey(value = "official")
    var official: Boolean? = null,

    @JsonKey(value = "inviter")
    var inviter: String? = null,

    @JsonKey(value = "extended")
    var extended: Boolean? = null,

    @JsonKey(value = "earning")
    var earning: Boolean? = null,
)
