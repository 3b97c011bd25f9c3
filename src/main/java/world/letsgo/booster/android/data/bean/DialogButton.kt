/*
 * Gson maps the JSON keys name and url onto a dialog button's label and link.
 */
package world.letsgo.booster.android.data.bean

import com.google.gson.annotations.SerializedName

data class DialogButton(
    @SerializedName("name")
    var dialogButtonName: String? = null,
    @SerializedName("url")
    var dialogButtonUrl: String? = null
)
