/*
 * Wraps the optional JSON response of a free-trial request, compared by that object alone.
 */
package account.repository

import org.json.JSONObject

class UserFreeTrialResponse(val responseJson: JSONObject?) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UserFreeTrialResponse) return false

        // JSONObject keeps identity equality, so responses match only when both are null or share
        // one instance.
        if (responseJson != other.responseJson) return false

        return true
    }

    override fun hashCode(): Int {
        // A null responseJson hashes to 0 through Kotlin's nullable hashCode().
        return responseJson.hashCode()
    }

    override fun toString(): String {
        return "UserFreeTrialResponse(responseJson=$responseJson)"
    }


}
