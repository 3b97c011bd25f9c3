/*
 * Response value holding an optional bill id and an optional JSON extension; both take part in
 * equals, and hashCode is 31 times the billId hash plus the extension hash.
 */
package account.repository

import org.json.JSONObject

class StripePayResponseValue(val billId: String?, val extension: JSONObject?) {
    override fun equals(other: Any?): Boolean {
        when {
            this === other -> return true
            other !is StripePayResponseValue -> return false
            billId != other.billId -> return false
            extension != other.extension -> return false
        }
        return true
    }

    override fun hashCode(): Int {
        var result = billId?.hashCode() ?: 0
        result = 31 * result + (extension?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "StripePayResponseValue(billId=$billId, extension=$extension)"
    }


}
