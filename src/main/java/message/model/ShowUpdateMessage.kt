/*
 * ON_SHOW_UPDATE event carrying a force-update flag and a download URL string.
 */
package message.model

class ShowUpdateMessage(
    val forceUpdate: Boolean,
    val downUrl: String
): EventMessage(EventType.ON_SHOW_UPDATE,"")
