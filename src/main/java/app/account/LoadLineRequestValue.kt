/*
 * Carries a line version plus the refresh and silent flags for one request.
 */
package app.account


data class LoadLineRequestValue(
        val version: String?,
        override val isRefresh: Boolean,
        override val isSilent: Boolean
) : RefreshRequestValue(isRefresh, isSilent) {

}
