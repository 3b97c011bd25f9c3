/*
 * Gson maps title, content and a nested button object onto a dialog's text and optional button.
 */
package world.letsgo.booster.android.data.bean

import com.google.gson.annotations.SerializedName

data class DialogContent(
    @SerializedName("title")
    var dialogTitle: String? = null,
    @SerializedName("content")
    var dialogContent: String? = null,
    @SerializedName("button")
    var dialogButton: DialogButton? = null
)
