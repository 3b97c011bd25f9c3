package world.letsgo.booster.android.data.bean

import com.google.gson.annotations.SerializedName

// Data class for channel info
data class ChannelItem(
    // The channel identifier
    @SerializedName("cid")
    var cid: String? = null,

    @SerializedName("ucid")
    var ucid: String? = null,

    // The human-readable name of the channel
    @SerializedName("name")
    var name: String? = null,

    // The channel's icon
    @SerializedName("icon")
    var icon: String? = null,

    // An optional note providing extra information
    @SerializedName("comment")
    var extraNote: String? = null,

    @SerializedName("tag")
    var tag: String? = null,

    var isSelected: Boolean = false
)
