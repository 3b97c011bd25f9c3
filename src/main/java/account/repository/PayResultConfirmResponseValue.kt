/*
 * Holds a JSON response and an optional edate as one confirm-result value; equals compares both
 * fields, and hashCode combines them so that equal values share a hash.
 */
package account.repository

import org.json.JSONObject

class PayResultConfirmResponseValue(val response: JSONObject?, val edate: Long?) {
    override fun equals(other: Any?): Boolean {
        when {
            this === other -> return true
            other !is PayResultConfirmResponseValue -> return false
            response != other.response -> return false
            edate != other.edate -> return false
        }
        return true
    }

    override fun hashCode(): Int {
        var result = response?.hashCode() ?: 0
        // A null field counts as 0, so when both fields are null the hash is 0.
        result = 31 * result + (edate?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "PayResultConfirmResponseValue(response=$response, edate=$edate)"
    }
}
