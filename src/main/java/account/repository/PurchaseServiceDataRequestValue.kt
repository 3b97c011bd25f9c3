/*
 * Request value pairing a diOrigin string with the remote-refresh flag; equals requires both to
 * match, and hashCode follows the same two fields.
 */
package account.repository

import domain.RefreshRequestValue

class PurchaseServiceDataRequestValue(val diOrigin: String, override val isRefreshFromRemote: Boolean) : RefreshRequestValue(isRefreshFromRemote) {
    override fun equals(other: Any?): Boolean {
        when {
            this === other -> return true
            other !is PurchaseServiceDataRequestValue -> return false
            diOrigin != other.diOrigin -> return false
            else -> return isRefreshFromRemote == other.isRefreshFromRemote
        }
    }

    override fun hashCode(): Int {
        // diOrigin is non-null, so it is hashed directly; the result is then multiplied by 31 and
        // the flag adds 1 or 0.
        var result = diOrigin.hashCode()
        result = 31 * result + (if (isRefreshFromRemote) 1 else 0)
        return result
    }

    override fun toString(): String {
        return "PurchaseServiceDataRequestValue(diOrigin=$diOrigin, isRefreshFromRemote=$isRefreshFromRemote)"
    }


}
