package message.model

/**
 * Update details travel in these fields; data stays empty.
 */
class ShowUpdateMessage(
    val forceUpdate: Boolean,
    val downUrl: String
): Message2(EventType.ON_SHOW_UPDATE,"")
