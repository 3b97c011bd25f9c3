/*
 * Bundles the result of loading an account: an optional message, the account bean, an optional
 * banner key and a remoteApi flag. Two instances are equal only when all four fields match.
 */
package account.repository

import world.letsgo.booster.android.data.bean.Account

/**
 * responseMsg, userInfo and remoteApi are vars that feed equals and hashCode, so changing one
 * changes the hash code of an instance already stored in a hash-based collection.
 */
class LoadAccountResponseValue(var responseMsg: String?, var userInfo: Account,
                               val bannerImgKey: String?, var remoteApi: Boolean) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LoadAccountResponseValue) return false

        if (responseMsg != other.responseMsg) return false
        if (userInfo != other.userInfo) return false
        if (bannerImgKey != other.bannerImgKey) return false
        if (remoteApi != other.remoteApi) return false

        return true
    }

    /**
     * Nulls hash to 0 and the flag hashes to 1 or 0, so a null message and null key with remoteApi
     * false leave only userInfo's hash in the result.
     */
    override fun hashCode(): Int {
        var result = responseMsg?.hashCode() ?: 0
        result = 31 * result + userInfo.hashCode()
        result = 31 * result + (bannerImgKey?.hashCode() ?: 0)
        result = 31 * result + (if (remoteApi) 1 else 0)
        return result
    }

    override fun toString(): String {
        return "LoadAccountResponseValue(responseMsg=$responseMsg, userInfo=$userInfo, bannerImgKey=$bannerImgKey, remoteApi=$remoteApi)"
    }


}
