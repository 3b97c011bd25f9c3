/*
 * Value type pairing a country with an IP address; equals and hashCode compare both fields,
 * treating null as an ordinary value, so LinkInfo can compare locations by content.
 */
package app.vpn.state

class LinkInfoLocation(
    val country: String?,
    val ip: String?,
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LinkInfoLocation) return false

        if (country != other.country) return false
        if (ip != other.ip) return false

        return true
    }

    override fun hashCode(): Int {
        var result = country?.hashCode() ?: 0
        result = 31 * result + (ip?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "LinkInfoLocation(country=$country, ip=$ip)"
    }
}
