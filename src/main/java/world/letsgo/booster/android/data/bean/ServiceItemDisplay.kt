/*
 * Display texts for one service item, mapped by Gson from the name, subtitle, discount, comment
 * and flag keys; each stays null when absent.
 */
package world.letsgo.booster.android.data.bean

import com.google.gson.annotations.SerializedName

data class ServiceItemDisplay(
    @SerializedName(value = "name") var title: String? = null,
    @SerializedName(value = "subtitle") var subTitle: String? = null,
    @SerializedName(value = "discount") var disCount: String? = null,
    @SerializedName(value = "comment") var average: String? = null,
    @SerializedName(value = "flag") var flag: String? = null

)
