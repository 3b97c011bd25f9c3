/*
 * Pairs a status code with a tip message, and both fields take part in equality and hashing.
 */
package app.account

class VerifyReferrerIdResponseValue(
    val statusCode: Int,
    val tipMsg : String) {

    override fun toString(): String {
        return "VerifyReferrerIdResponseValue(statusCode=$statusCode, tipMsg=$tipMsg)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is VerifyReferrerIdResponseValue) return false

        if (statusCode != other.statusCode) return false
        if (tipMsg != other.tipMsg) return false

        return true
    }

    /**
     * Computes 31 * statusCode + tipMsg.hashCode(). For example, statusCode 2 with tipMsg "a"
     * gives 62 + 97 = 159.
     */
    override fun hashCode(): Int {
        var result = statusCode
        result = 31 * result + tipMsg.hashCode()
        return result
    }


}
