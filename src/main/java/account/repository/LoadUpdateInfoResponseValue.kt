/*
 * Holds the optional UpdateInfo from an update check, compared by that value alone.
 */
package account.repository

import world.letsgo.booster.android.data.bean.UpdateInfo

class LoadUpdateInfoResponseValue(val info: UpdateInfo?) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LoadUpdateInfoResponseValue) return false

        if (info != other.info) return false

        return true
    }

    override fun hashCode(): Int {
        // Kotlin's nullable hashCode() returns 0 when info is null, which matches equals treating
        // two nulls as equal.
        return info.hashCode()
    }

    override fun toString(): String {
        return "LoadUpdateInfoResponseValue(info=$info)"
    }


}
