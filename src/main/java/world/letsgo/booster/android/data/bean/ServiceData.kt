/*
 * Holds the service catalogue parsed by Gson: currency, review flag, card, notice, standard and
 * platinum tiers and channels. parseFromJson builds it, returning null after logging any failure;
 * the getters then filter or search the channel and tier lists.
 */
package world.letsgo.booster.android.data.bean

import app.logging.AppLogger
import app.log.Logger2
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName
import org.json.JSONObject

data class ServiceData(
    @SerializedName(value = "currency") var currency: String = "USD",
    @SerializedName(value = "under_review") var underReview: Int = 0,
    @SerializedName(value = "stripe_card") var stripeCard: StripeCard? = null,
    @SerializedName(value = "notice") var serviceNotice: ServiceNotice? = null,
    @SerializedName(value = "standard") var standardContent: ServiceContent? = null,
    @SerializedName(value = "platinum") var platinumContent: ServiceContent? = null,
    @SerializedName(value = "channels")var channels: List<ChannelItem>? = null,
    @SerializedName(value = "activity")var activityType: String? = null,

) {
    /**
     * Keeps channels whose cid, ucid and name are all non-empty; empty list when channels is null.
     */
    val availableChannelItems: List<ChannelItem>
        get() = channels?.filter { !it.cid.isNullOrEmpty() && !it.ucid.isNullOrEmpty() && !it.name.isNullOrEmpty() } ?: arrayListOf()

    fun getChannelDetailItem(cid: String?): ChannelItem?{
        // Ignores case; a null cid matches only a channel whose cid is also null.
        return channels?.firstOrNull { it.cid.equals(cid, true) }
    }
    fun getServiceDetailItem(sid: String): ServiceDetailItem? {
        // Compares sid as text, so "7" finds item 7; platinum is searched only when standard has
        // no match.
        return standardContent?.items?.firstOrNull { it.sid.toString().equals(sid, true) } ?: platinumContent?.items?.firstOrNull { it.sid.toString().equals(sid, true) }
    }

    val vipPriceDiff: Pair<Double, String>
        get() {
            val standardItems = standardContent?.items
            val platinumItems = platinumContent?.items
            if (standardItems == null || platinumItems == null) {
                return Pair(0.0, currency)
            }
            // Daily price difference between the first platinum and the first standard item
            val price = ((platinumContent?.items?.get(0)?.price ?: 0.0) - (standardContent?.items?.get(0)?.price ?: 0.0)) / 7
            return Pair(price, currency)
        }

    companion object {
        fun parseFromJson(jsonObject: JSONObject): ServiceData? {
            return try {
                // Gson maps the JSONObject's text form; any exception lands in the catch below.
                GsonBuilder().create().fromJson(jsonObject.toString(), ServiceData::class.java)
            } catch (e: java.lang.Exception) {
                AppLogger.instance.apply {
                    Logger2.instance.log(formatTryCatch("Service Json Parse", e.message.toString()))
                }
                null
            }
        }
    }
}
