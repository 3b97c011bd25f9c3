/*
 * Holds the upgrade prompt text, button label and download URL, mapped from JSON keys.
 */
package world.letsgo.booster.android.data.bean

import com.google.gson.annotations.SerializedName

data class UpgradeInfo(
        @SerializedName("desc") var message: String = "",
        @SerializedName("button") var button: String = "",
        @SerializedName("url") var apkDownLoadUrl: String = ""
)
