/*
 * Hosts the payment-channel page: a swipe-back activity that inflates R.layout.a, holds one
 * PurchaseChannelFragment in container R.id.a0, and passes later intents to that fragment.
 */
package world.letsgo.booster.android.pages.purchase.paychannel

import android.content.Intent
import android.os.Bundle
import app.checkout.PurchaseChannelFragment
import app.log.Logger2
import app.logging.AppLogger
import app.util.FragmentHelper
import world.letsgo.booster.android.R
import world.letsgo.booster.android.pages.base.BaseSwipeBackActivity

class PayChannelActivity : BaseSwipeBackActivity() {
    private var fragment: PurchaseChannelFragment? = null
    override fun getLayoutId(): Int =
        R.layout.a

    /**
     * The fragment receives each new intent after the superclass. If initViews has not run yet,
     * the fragment is null and the intent stops here.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        fragment?.onNewIntent(intent)
    }

    override fun initViews(savedInstanceState: Bundle?) {
        // A fragment already in R.id.a0 is looked up first, and the page is logged as an active
        // view, before deciding whether to create a new one.
        fragment = supportFragmentManager.findFragmentById(R.id.a0) as? PurchaseChannelFragment
        Logger2.log(AppLogger.formatActiveView("PayChannel Page"))
        if (fragment == null) {
            fragment = PurchaseChannelFragment().also {
                FragmentHelper.replaceFragment(supportFragmentManager, it, R.id.a0)
            }
        }
    }
}
