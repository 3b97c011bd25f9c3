package vpnstate

/**
 * Where the keep-alive guide notification of one connection stands: not shown yet, showing, or done
 * with (dismissed, or no longer wanted). ProxyService moves it NotShow -> Showing -> ShowCompleted.
 */
enum class GuideState {
    NotShow,
    Showing,
    ShowCompleted
}
