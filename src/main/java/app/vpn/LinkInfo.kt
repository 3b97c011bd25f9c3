/*
 * Builds a LinkInfo from a JSON object by reading an optional location object, with country and
 * ip, and an optional remote object, with country.
 */
package app.vpn

import org.json.JSONObject

data class LinkInfo(
        val location: LinkInfoLocation?,
        val remote: LinkInfoRemote?
) {
    companion object {
        fun parse(jsonObject: JSONObject): LinkInfo {
            var locationPart: LinkInfoLocation? = null
            var remotePart: LinkInfoRemote? = null
            try {
                // optJSONObject yields null when the key is absent or holds no JSON object, so
                // that part of the result stays null.
                locationPart = jsonObject.optJSONObject("location")?.let { locationPart ->
                    LinkInfoLocation(
                            country = locationPart.optString("country"),
                            ip = locationPart.optString("ip")
                    )
                }
                remotePart = jsonObject.optJSONObject("remote")?.let { remotePart ->
                    LinkInfoRemote(linkCountry = remotePart.optString("country"))
                }
            } catch (e: Exception) {
                // keep whatever was parsed before the failure
            }
            return LinkInfo(locationPart, remotePart)
        }
    }
}
