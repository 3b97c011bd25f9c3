package app.account

import org.json.JSONObject

/** The referrer (promotion) list, from GET app36/device/promotion or the stored copy. */
class ReferenceListResponseValue(val referrerList: JSONObject)
