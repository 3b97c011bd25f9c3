package world.letsgo.booster.android.data.bean

import com.google.gson.annotations.SerializedName

/**
 * 服务通知
 */
data class ServiceNotice(
    /**
     * 图标
     */
    @SerializedName("icon")
    var icon: String? = null,

    /**
     * 消息内容
     */
    @SerializedName("content")
    var content: String? = null,

    /**
     * 结束时间, 时间戳
     */
    @SerializedName("deadline")
    var deadline: Long = 0,
)
