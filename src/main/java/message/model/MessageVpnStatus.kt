package message.model

import proxymanager.VpnActionType

/**
 * The VPN service state, posted on each state change: the state code (2 connected, 4 stopped),
 * the action that started or stopped the service, and the retry count left.
 */
class MessageVpnStatus(
    val state: Int,
    private val style: VpnActionType?,
    val time: Int
): EventMessage(EventType.ON_VPN_STATUS_CHANGED, "") {
    fun getActionType(): VpnActionType? = style
}
