/*
 * Holds an optional order and an optional JSON extension, printed by toString under the label
 * LoadBuyServiceResponseValue.
 */
package app.account

import org.json.JSONObject
import world.letsgo.booster.android.data.bean.OrderInfo

data class BuyServiceResponse(val orderInfo: OrderInfo?, val extension: JSONObject?) {
    override fun toString(): String =
        "LoadBuyServiceResponseValue(orderInfo=$orderInfo, extension=$extension)"
}
