package world.letsgo.booster.android.data.bean

import com.google.gson.annotations.SerializedName

// This data class represents an app that needs to be checked
data class CheckApps(
    // The user-facing name of the app
    @SerializedName("app")
    var appName: String? = null,

    // The package name of the app
    @SerializedName("package")
    var packageName: String? = null
)
