package app.net

import com.google.gson.annotations.SerializedName

/**
 * One entry of the "header" list sent with a request description; listToJson turns a list of
 * them into `[{"name":"..."}]`, the form the log upload names its parts with.
 */
class HeaderItem(@SerializedName("name") val name: String)
