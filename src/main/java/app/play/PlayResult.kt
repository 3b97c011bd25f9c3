package app.play

/**
 * The outcome of opening the play page, reported as the "Result" of the play screen's events.
 */
enum class PlayResult(private val value: Int) {
    LOAD_WEB_SUCCESS(0),
    ACCOUNT_EXPIRED(1),
    VPN_NOT_CONNECT(2),
    LOAD_WEB_ERROR(3);

    fun code(): Int = value
}
