/*
 * Captures a login result: an optional raw response JSON, an integer status code, an optional
 * account and a non-null tip text. Equality and hashing use all four fields.
 */
package account.repository

import org.json.JSONObject
import world.letsgo.booster.android.data.bean.Account

class LoginResponseValue(val responseMsg: JSONObject?, val statusCode: Int, val account: Account?,
                         val loginTip : String) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LoginResponseValue) return false

        // JSONObject keeps identity equality, so two logins with equal JSON content but different
        // objects compare unequal.
        if (responseMsg != other.responseMsg) return false
        if (statusCode != other.statusCode) return false
        if (account != other.account) return false
        if (loginTip != other.loginTip) return false

        return true
    }

    override fun hashCode(): Int {
        var result = responseMsg?.hashCode() ?: 0
        // The status code enters the hash as its own Int value, e.g. a null responseMsg and status
        // 200 give 31 * 0 + 200 = 200 at this step.
        result = 31 * result + statusCode
        result = 31 * result + (account?.hashCode() ?: 0)
        result = 31 * result + loginTip.hashCode()
        return result
    }

    override fun toString(): String {
        return "LoginResponseValue(responseMsg=$responseMsg, statusCode=$statusCode, account=$account, loginTip=$loginTip)"
    }

}
