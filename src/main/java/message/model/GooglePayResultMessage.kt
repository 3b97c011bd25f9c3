package message.model

import com.android.billingclient.api.BillingResult

/**
 * purchases may itself be null or hold null entries.
 */
class GooglePayResultMessage(
    var result: BillingResult,
    var purchases: List<Any?>?
): Message2(EventType.GOOGLE_PAY_RESULT,"")
