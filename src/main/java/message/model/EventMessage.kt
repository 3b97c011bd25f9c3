package message.model

/**
 * Event-bus base; subclasses shown pass an empty data string.
 */
open class EventMessage {
    val messageType: EventType
    var data: String
    constructor(messageType: EventType, data: String) {
        this.messageType = messageType
        this.data = data
    }

    // The bus id under the name most subscribers read
    val type: EventType
        get() = messageType
}
