/*
 * Holds an optional password string from a password update, compared by that value alone.
 */
package account.repository

class UpdatePasswordResponseValue(val password: String?) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UpdatePasswordResponseValue) return false

        if (password != other.password) return false

        return true
    }

    override fun hashCode(): Int {
        // Kotlin's nullable hashCode() yields 0 when password is null, so two null values hash and
        // compare alike.
        return password.hashCode()
    }

    override fun toString(): String {
        return "UpdatePasswordResponseValue(password=$password)"
    }


}
