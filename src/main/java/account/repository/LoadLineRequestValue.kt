/*
 * Request value naming a line version, possibly null, and whether to refresh from the remote
 * source; equals and hashCode both use the version and the flag.
 */
package account.repository

import domain.RefreshRequestValue

class LoadLineRequestValue(val version: String?, override val isRefreshFromRemote: Boolean) : RefreshRequestValue(isRefreshFromRemote) {
    override fun equals(other: Any?): Boolean {
        when {
            this === other -> return true
            other !is LoadLineRequestValue -> return false
            version != other.version -> return false
            else -> return isRefreshFromRemote == other.isRefreshFromRemote
        }
    }

    override fun hashCode(): Int {
        var result = version?.hashCode() ?: 0
        // A null version with refresh true gives 31*0+1 = 1.
        result = 31 * result + (if (isRefreshFromRemote) 1 else 0)
        return result
    }

    override fun toString(): String {
        return "LoadLineRequestValue(version=$version, isRefreshFromRemote=$isRefreshFromRemote)"
    }

}
