package app.checkout

/**
 * Keeps the fragment so the refresh happens only when invoked.
 */
class RefreshAction(private val fragment: PurchaseChannelFragment) : () -> Unit {
    override fun invoke() = PurchaseChannelFragment.refreshPage(fragment)
}
