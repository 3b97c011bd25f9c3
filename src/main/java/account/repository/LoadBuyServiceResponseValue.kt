/*
 * Pairs an optional OrderInfo with an optional extension JSON object from a purchase request,
 * compared and hashed field by field.
 */
package account.repository

import org.json.JSONObject
import world.letsgo.booster.android.data.bean.OrderInfo

class LoadBuyServiceResponseValue(val orderInfo: OrderInfo?,
                                  val extension : JSONObject?) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LoadBuyServiceResponseValue) return false

        if (orderInfo != other.orderInfo) return false
        // org.json's JSONObject does not override equals, so extensions match only when both are
        // null or are the same instance, even if their contents are identical.
        if (extension != other.extension) return false

        return true
    }

    override fun hashCode(): Int {
        // A null field hashes to 0, so with both null the result is 31 * 0 + 0 = 0.
        var result = orderInfo?.hashCode() ?: 0
        result = 31 * result + (extension?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "LoadBuyServiceResponseValue(orderInfo=$orderInfo, extension=$extension)"
    }


}
