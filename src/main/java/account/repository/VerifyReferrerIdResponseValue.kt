/*
 * Pairs a numeric status code with a tip message as one response value; equals compares both, and
 * hashCode starts from the code itself.
 */
package account.repository

class VerifyReferrerIdResponseValue(val statusCode: Int, val tipMsg: String) {
    override fun equals(other: Any?): Boolean {
        when {
            this === other -> return true
            other !is VerifyReferrerIdResponseValue -> return false
            statusCode != other.statusCode -> return false
            tipMsg != other.tipMsg -> return false
        }
        return true
    }

    override fun hashCode(): Int {
        // An Int is its own hash, so code 1 starts the hash at 1, which is multiplied by 31 before
        // the message hash is added.
        var result = statusCode
        result = 31 * result + tipMsg.hashCode()
        return result
    }

    override fun toString(): String {
        return "VerifyReferrerIdResponseValue(statusCode=$statusCode, tipMsg=$tipMsg)"
    }
}
