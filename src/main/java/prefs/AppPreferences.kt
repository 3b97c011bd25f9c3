package prefs

import world.letsgo.booster.android.application.LetsApplication

/** Small flags the account screens keep in the app's key-value store. */
object AppPreferences {

    object LoginPreferences {
        private const val KEY_LOGOUT_CONFIRMED = "LogoutConfirmed"
        private const val KEY_DELETE_CONFIRMED = "DeleteConfirmed"

        /** True once the user has confirmed a log out, so the confirmation is not asked again. */
        fun isLogoutConfirmed(): Boolean = LetsApplication.kv.decodeBool(KEY_LOGOUT_CONFIRMED, false)

        fun setLogoutConfirmed(confirmed: Boolean) {
            LetsApplication.kv.encode(KEY_LOGOUT_CONFIRMED, confirmed)
        }

        /** True once the user has confirmed an account deletion, so the confirmation is not asked again. */
        fun isDeleteConfirmed(): Boolean = LetsApplication.kv.decodeBool(KEY_DELETE_CONFIRMED, false)

        fun setDeleteConfirmed(confirmed: Boolean) {
            LetsApplication.kv.encode(KEY_DELETE_CONFIRMED, confirmed)
        }
    }
}
