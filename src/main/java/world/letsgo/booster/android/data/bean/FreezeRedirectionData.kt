/*
 * Redirection payload mapped from the JSON keys gid, rid and redirect_url; any key absent from the
 * JSON stays null.
 */
package world.letsgo.booster.android.data.bean

import com.google.gson.annotations.SerializedName

data class FreezeRedirectionData(

    @SerializedName("gid")
    val gid: String? = null,

    @SerializedName("rid")
    val rid: String? = null,

    @SerializedName("redirect_url")
    val redirectUrl: String? = null,
)
