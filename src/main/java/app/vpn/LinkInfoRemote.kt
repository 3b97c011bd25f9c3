/*
 * Holds the country read from the remote object, under the name linkCountry.
 */
package app.vpn

data class LinkInfoRemote(
        val linkCountry: String?
)
