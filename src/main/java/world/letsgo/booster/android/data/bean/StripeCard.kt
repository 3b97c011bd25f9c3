/*
 * Holds the Stripe card-payment settings that Gson fills from the serialized names; when a key is
 * missing, the Int flags keep 1 and the cid keeps 0.
 */
package world.letsgo.booster.android.data.bean

import com.google.gson.annotations.SerializedName

data class StripeCard(
    /**
     * 是否支持银行卡付款
     */
    @SerializedName("support_card")
    var isSupportCard: Int = 1,

    /**
     * Stripe 公钥
     */
    @SerializedName("publish_key")
    var publishKey: String? = null,

    /**
     * 是否支持银联支付
     */
    @SerializedName("can_unionpay")
    var canUnionpay: Int = 1,

    /**
     * Stripe 的 cid
     */
    @SerializedName("cid")
    var stripeCid: Int = 0
)
