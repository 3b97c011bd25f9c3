/*
 * Holds four strings that Gson binds to the JSON keys dialog, qr, download and banner.
 */
package world.letsgo.booster.android.data.bean

import com.google.gson.annotations.SerializedName

data class QrSaveInfo(
    @SerializedName("dialog")
    var qrDialog: String? = null,
    @SerializedName("qr")
    var qrImg: String? = null,
    @SerializedName("download")
    var qrDownLoad: String? = null,
    @SerializedName("banner")
    var qrBanner: String? = null,
)
