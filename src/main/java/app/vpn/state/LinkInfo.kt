/*
 * Holds the optional location and remote parts read from a JSON object, with equality and hashing
 * over both parts.
 */
package app.vpn.state

import org.json.JSONObject

class LinkInfo(
    val location: LinkInfoLocation?,
    val remote: LinkInfoRemote?,
) {

    companion object {

        /**
         * A missing or non-object "location" or "remote" leaves that part null; optString yields
         * an empty string rather than null for an absent field, so parsed countries and the ip are
         * never null.
         */
        fun parse(jsonObject: JSONObject): LinkInfo {
            var location: LinkInfoLocation? = null
            var remote: LinkInfoRemote? = null
            try {
                jsonObject.optJSONObject("location")?.let {
                    val country = it.optString("country")
                    val ip = it.optString("ip")
                    location = LinkInfoLocation(country, ip)
                }
                jsonObject.optJSONObject("remote")?.let {
                    val country = it.optString("country")
                    remote = LinkInfoRemote(country)
                }
            } catch (e: Exception) {
                // keep whatever was parsed before the failure
            }
            return LinkInfo(location, remote)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LinkInfo) return false

        if (location != other.location) return false
        if (remote != other.remote) return false

        return true
    }

    override fun hashCode(): Int {
        // Combines the two part hashes with the usual 31 multiplier, counting a null part as 0,
        // which keeps it consistent with equals.
        var result = location?.hashCode() ?: 0
        result = 31 * result + (remote?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "LinkInfo(location=$location, remote=$remote)"
    }

}
