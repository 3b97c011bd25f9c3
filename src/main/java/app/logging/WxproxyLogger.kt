/*
 * Formats text for proxy account and node updates, exceptions, config initialisation, and cache
 * read or save callbacks. Each function returns a string from a fixed template and holds no state.
 * The two update templates begin their text with Wsproxy, while the others begin with Wxproxy.
 */
package app.logging

/**
 * Log templates for Wxproxy related operations
 */
object WxproxyLogger {

    val instance: WxproxyLogger
        get() = this

    // ==================== Wxproxy Update Logs ====================

    fun formatWxproxyUpdateAccount(gid: String, rid: String): String =
        String.format(
            "WsproxyUpdateAccount, gid=%s, rid=%s",
            gid,
            rid
        )

    /**
     * isFromApi is taken as a string and printed as-is, so a Boolean must be converted first; for
     * example "true" gives isFromApi=true.
     */
    fun formatWxproxyUpdateNodes(isFromApi: String, nodes: String, result: String): String =
        String.format(
            "WsproxyUpdateNodes, isFromApi=%s, nodes=%s, result=%s",
            isFromApi,
            nodes,
            result
        )

    // ==================== Wxproxy Exception Logs ====================

    fun formatWxproxyException(operate: String, exceptionMsg: String): String =
        String.format(
            "Wxproxy Exception, operate=%s, errorMsg=%s",
            operate,
            exceptionMsg
        )

    // ==================== Wxproxy Lifecycle Logs ====================

    fun formatInitConfig(initConfig: String, result: String): String =
        String.format(
            "Wxproxy initConfig=%s Result=%s",
            initConfig,
            result
        )

    // ==================== Wxproxy Callback Logs ====================

    fun formatReadCache(fileName: String, readResult: String): String =
        String.format(
            "Wxproxy Callback ReadCache, ReadFileName=%s, ReadResult=%s",
            fileName,
            readResult
        )

    /**
     * Mirrors formatReadCache: formatSaveCache("nodes.json", "ok") returns Wxproxy Callback
     * SaveCache, SaveFileName=nodes.json, SaveResult=ok.
     */
    fun formatSaveCache(fileName: String, saveResult: String): String =
        String.format(
            "Wxproxy Callback SaveCache, SaveFileName=%s, SaveResult=%s",
            fileName,
            saveResult
        )
}
