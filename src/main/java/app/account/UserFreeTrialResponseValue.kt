/*
 * Wraps an optional AccountBaseInfo so that responses compare and hash by that field alone. A null
 * value hashes to 0, and toString uses the shorter UserFreeTrialResponse label.
 */
package app.account

import world.letsgo.booster.android.data.bean.AccountBaseInfo

class UserFreeTrialResponseValue(val accountInfo: AccountBaseInfo?) {

    override fun toString(): String {
        return "UserFreeTrialResponse(accountInfo=$accountInfo)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UserFreeTrialResponseValue) return false

        if (accountInfo != other.accountInfo) return false

        return true
    }

    override fun hashCode(): Int {
        return accountInfo?.hashCode() ?: 0
    }
}
