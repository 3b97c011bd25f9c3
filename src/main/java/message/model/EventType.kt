package message.model

/**
 * Ids of the messages posted on the event bus; EventMessage.messageType carries one of them.
 */
enum class EventType {
    ACCOUNT_NAME,
    ACCOUNT_REMOVE,
    GID_RID_CHANGED,
    GOOGLE_PAY_RESULT,
    ON_ACCOUNT_CHANGED,
    ON_PROXY_DEAL_FAILED,
    ON_SEND_USER_LOCAL_COUNTRY,
    ON_SHOW_UPDATE,
    ON_UPDATE_SNI_HOST,
    ON_VPN_STATUS_CHANGED,
    REMOTE_CONNECTED_COUNTRY_CHANGED,
    REQUEST_RW_RESULT,
    UPDATE_LINE_RESULT,
}
