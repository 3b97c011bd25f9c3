/*
 * Wraps an optional password string, with equality and hashing on that one field. A null password
 * hashes to 0 and equals only another null.
 */
package app.account

class UpdatePasswordResponseValue(val password: String?) {

    override fun toString(): String {
        return "UpdatePasswordResponseValue(password=$password)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UpdatePasswordResponseValue) return false

        if (password != other.password) return false

        return true
    }

    override fun hashCode(): Int {
        return password?.hashCode() ?: 0
    }

}
