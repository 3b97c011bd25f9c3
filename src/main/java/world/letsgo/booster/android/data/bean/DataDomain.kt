/*
 * Gson target that maps the JSON key "domains" onto an optional HostInfo.
 */
package world.letsgo.booster.android.data.bean

import com.google.gson.annotations.SerializedName

data class DataDomain(
    @SerializedName("domains") var hostInfo: HostInfo? = null
)
