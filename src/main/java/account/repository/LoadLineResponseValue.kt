/*
 * Wraps an optional LineBean as a response; two responses are equal when their beans are equal or
 * both null, and a null bean hashes to 0.
 */
package account.repository

import world.letsgo.booster.android.data.bean.LineBean

class LoadLineResponseValue(val line: LineBean?) {
    override fun equals(other: Any?): Boolean {
        when {
            this === other -> return true
            other !is LoadLineResponseValue -> return false
            line != other.line -> return false
        }
        return true
    }

    override fun hashCode(): Int {
        return line?.hashCode() ?: 0
    }

    override fun toString(): String {
        return "LoadLineResponseValue(line=$line)"
    }


}
