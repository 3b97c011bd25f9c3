package world.letsgo.booster.android.data.bean

import serialization.JsonKey

/**
 * Unlike the other fields, hadRead has no JsonKey; isUrgency is non-null and starts false.
 */
data class Notify(
    @JsonKey(value = "notice_id")
    var number: String? = null,

    @JsonKey(value = "title")
    var title: String? = null,

    @JsonKey(value = "content")
    var content: String? = null,

    @JsonKey(value = "notice_url")
    var url: String? = null,

    @JsonKey(value = "button")
    var button: String? = null,

    @JsonKey(value = "attribute")
    var attribute: String? = null,

    @JsonKey(value = "is_urgency")
    var isUrgency: Boolean = false,

    var hadRead: Boolean = false,
)
