/*
 * Groups five start options into one immutable value; only actionStyle may be null.
 */
package app.vpn

data class StartConfig(
        val actionStyle: String?,
        val loadLocalDns: Boolean,
        val sniHost: String,
        val connectCountry: String,
        val isUpdate: Boolean
)
