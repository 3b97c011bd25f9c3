package world.letsgo.booster.android.data.bean

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlinx.parcelize.Parcelize

/**
 * {"title": "", "desc": "", "buttons": [...]}
 */
@Parcelize
data class StandardDialog(

    /**
     * 标题
     */
    @SerializedName("title")
    var dialogTitle: String? = null,

    /**
     * 描述信息
     */
    @SerializedName("desc")
    var dialogDesc: String? = null,

    /**
     * 按钮列表
     */
    @SerializedName("buttons")
    var dialogButtons: List<Button>? = null
) : Parcelable
