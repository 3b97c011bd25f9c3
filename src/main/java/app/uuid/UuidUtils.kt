/*
 * Top-level wrappers that forward to writeLongBytes, decodeHex and decodeHexDash, or build a
 * SerializedUuid proxy from a UuidValue's two halves.
 */
package app.uuid

fun putLongBytes(l: Long, dst: ByteArray, offset: Int, start: Int, end: Int) {
    writeLongBytes(l, dst, offset, start, end)
}
fun toSerialized(uuid: UuidValue): Any {
    return SerializedUuid(uuid.mostSigBits, uuid.leastSigBits)
}
fun parseHex(hexString: String): UuidValue {
    return decodeHex(hexString)
}
fun parseHexDash(hexDashString: String): UuidValue {
    return decodeHexDash(hexDashString)
}
