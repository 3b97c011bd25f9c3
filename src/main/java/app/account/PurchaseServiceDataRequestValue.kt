/*
 * Adds a diOrigin string to RefreshRequestValue, forwarding and overriding both flags.
 */
package app.account


data class PurchaseServiceDataRequestValue(
    val diOrigin: String,
    override val isRefresh: Boolean,
    override val isSilent: Boolean
) : RefreshRequestValue(isRefresh, isSilent)
