/*
 * A serialization proxy for UuidValue. writeExternal and readExternal carry the two 64-bit halves,
 * most significant first. readResolve then replaces the proxy with UuidValue.fromLongs, so reading
 * the stream yields a UuidValue.
 */
package app.uuid

import java.io.Externalizable
import java.io.ObjectInput
import java.io.ObjectOutput

internal class SerializedUuid(
    private var mostSigBits: Long,
    private var leastSigBits: Long
) : Externalizable {
    // Externalizable needs a public no-arg constructor to be deserialized
    constructor() : this(0L, 0L)

    private fun readResolve(): Any = UuidValue.fromLongs(mostSigBits, leastSigBits)

    override fun readExternal(input: ObjectInput) {
        mostSigBits = input.readLong()
        leastSigBits = input.readLong()
    }

    override fun writeExternal(output: ObjectOutput) {
        output.writeLong(mostSigBits)
        output.writeLong(leastSigBits)
    }

    companion object {
        private const val serialVersionUID: Long = 0
    }
}
