/*
 * Exception holding an error code and an optional JSON payload, always with the message "Rid Not
 * Match".
 */
package world.letsgo.booster.android.exception

import org.json.JSONObject

public class RidNotMatchException(override val code: Int, public val data: JSONObject?, ) : BaseException(code, "Rid Not Match")
