/*
 * Wraps an optional line bean with value equality, so two responses are equal when their lines are
 * equal. A null line hashes to 0.
 */
package app.account

import world.letsgo.booster.android.data.bean.LineBean

class LoadLineResponseValue(val line: LineBean?) {
    override fun toString(): String {
        return "LoadLineResponseValue(line=$line)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LoadLineResponseValue) return false

        if (line != other.line) return false

        return true
    }

    override fun hashCode(): Int {
        return line?.hashCode() ?: 0
    }

}
