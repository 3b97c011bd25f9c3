/*
 * Lists the ways a VPN link action starts. fallbackName defaults to actionName, and both
 * auto-after kinds report as plain "auto".
 */
package proxymanager

enum class VpnActionType(val actionName: String, val fallbackName: String = actionName) {
    USER_ACTION_STYLE_BUTTON("button"),

    USER_ACTION_STYLE_AUTO("auto"),

    AUTO_AFTER_UNKNOWN("auto-after-unknown", "auto"), AUTO_AFTER_UPGRADE("auto-after-upgrade", "auto"),

    USER_ACTION_STYLE_SCHEME("scheme"),

    SYSTEM_ACTION_REVOKE("system");
}
