/*
 * Tracks a click on the fragment's selected channel, sending its cid and its position as text.
 */
package app.checkout

class ChannelRefreshAction(private val fragment: PurchaseChannelFragment) : () -> Unit {
    override fun invoke() {
        // Falls back to an empty cid.
        val cid = PurchaseChannelFragment.getSelectedChannel(fragment)?.cid ?: ""
        PurchaseChannelFragment.trackChannelClick(
            fragment,
            cid,
            PurchaseChannelFragment.getChannelPosition(fragment).toString()
        )
    }
}
