/*
 * Holds the country and ip read from the location object; both are nullable.
 */
package app.vpn

data class LinkInfoLocation(
        val country: String?,
        val ip: String?
)
