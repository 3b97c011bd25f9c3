/*
 * Gson-mapped notice record keyed by notice_id, title, content, notice_url, button, attribute and
 * is_urgency; hadRead has no serialized name, so Gson matches it by its own field name, and it
 * defaults to false.
 */
package world.letsgo.booster.android.data.bean

import com.google.gson.annotations.SerializedName

data class Notify(
    @SerializedName(value = "notice_id")
    var number: String? = null,

    @SerializedName(value = "title")
    var title: String? = null,

    @SerializedName(value = "content")
    var content: String? = null,

    @SerializedName(value = "notice_url")
    var url: String? = null,

    @SerializedName(value = "button")
    var button: String? = null,

    @SerializedName(value = "attribute")
    var attribute: String? = null,

    @SerializedName(value = "is_urgency")
    var isUrgency: Boolean = false,

    var hadRead: Boolean = false,
)
