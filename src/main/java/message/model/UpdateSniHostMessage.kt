/*
 * ON_UPDATE_SNI_HOST event carrying one SNI host string.
 */
package message.model

class UpdateSniHostMessage(
    val snihost: String
): EventMessage(EventType.ON_UPDATE_SNI_HOST,"")
