/*
 * GOOGLE_PAY_RESULT event carrying a billing result and its purchase list.
 */
package message.model

import com.android.billingclient.api.BillingResult

class GooglePayResultMessage(
    var result: BillingResult,
    var purchases: List<Any?>?
): EventMessage(EventType.GOOGLE_PAY_RESULT,"")
