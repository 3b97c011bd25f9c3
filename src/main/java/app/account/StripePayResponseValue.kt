package app.account

import org.json.JSONObject

/**
 * billId and extension are nullable independently; either may be absent alone.
 */
data class StripePayResponseValue(val billId: String?, val extension: JSONObject?)
