/*
 * Value type wrapping a single country; equality and hash follow that field alone, with null
 * hashing to 0.
 */
package app.vpn.state

class LinkInfoRemote(
    val country: String?
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LinkInfoRemote) return false

        if (country != other.country) return false

        return true
    }

    override fun hashCode(): Int {
        return country?.hashCode() ?: 0
    }

    override fun toString(): String {
        return "LinkInfoRemote(linkCountry=$country)"
    }
}
