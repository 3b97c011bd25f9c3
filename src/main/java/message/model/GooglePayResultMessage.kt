package message.model

import com.android.billingclient.api.f_2

/**
 * purchases may itself be null or hold null entries.
 */
class GooglePayResultMessage(
    var result: f_2,
    var purchases: List<Any?>?
): Message2(EventType.GOOGLE_PAY_RESULT,"")
