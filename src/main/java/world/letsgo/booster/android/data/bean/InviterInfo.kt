/*
 * Gson-mapped holder for inviter data: one string and three Boolean flags, all nullable, so a
 * missing key leaves null rather than false.
 */
package world.letsgo.booster.android.data.bean

import com.google.gson.annotations.SerializedName

data class InviterInfo(
    @SerializedName(value = "official")
    var official: Boolean? = null,

    @SerializedName(value = "inviter")
    var inviter: String? = null,

    @SerializedName(value = "extended")
    var extended: Boolean? = null,

    @SerializedName(value = "earning")
    var earning: Boolean? = null,
)
