package message.model

/**
 * The result of a line (node) update sent to the VPN service.
 */
class UpdateLineResultEvent(
    val isSuccess: Boolean
): EventMessage(EventType.UPDATE_LINE_RESULT, "")
