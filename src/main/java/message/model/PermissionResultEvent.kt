package message.model

/**
 * The result of a storage permission request, for the fragment that asked (its tag).
 */
class PermissionResultEvent(
    val fragmentTag: String?,
    val isGranted: Boolean,
    private val rationale: Boolean
): EventMessage(EventType.REQUEST_RW_RESULT, "") {
    fun requestTag(): String? = fragmentTag

    // True when the system would show a rationale, i.e. the user has not chosen "never ask again"
    fun shouldShowRationale(): Boolean = rationale
}
