/*
 * Account details mapped from the JSON keys username, password, level and edate; the end date
 * defaults to 0.
 */
package world.letsgo.booster.android.data.bean

import com.google.gson.annotations.SerializedName

data class BaseInfo(
    @SerializedName("username") var accountName: String? = null,
    @SerializedName("password") var accountPass: String? = null,
    @SerializedName("level") val accountLevel: String? = null,
    @SerializedName("edate") val accountEndDate: Long = 0L
)
