/*
 * ON_PROXY_DEAL_FAILED event carrying a status, an integer code and a failure JSON object.
 */
package message.model

import org.json.JSONObject

class ProxyDealFailedMessage(
    val status: String,
    val code: Int,
    val failJson: JSONObject
): EventMessage(EventType.ON_PROXY_DEAL_FAILED, "")
