/*
 * Hosts the purchase page: a swipe-back activity that inflates R.layout.a, logs a general-operate
 * entry, and holds one PurchaseFragment in container R.id.a0.
 */
package world.letsgo.booster.android.pages.purchase

import android.content.Intent
import android.os.Bundle
import app.log.Logger2
import app.logging.AppLogger
import app.purchase.PurchaseFragment
import app.util.FragmentHelper
import world.letsgo.booster.android.R
import world.letsgo.booster.android.pages.base.BaseSwipeBackActivity

class PurchaseActivity: BaseSwipeBackActivity() {
    private var fragment: PurchaseFragment? = null

    override fun getLayoutId(): Int =
        R.layout.a

    /**
     * New intents delivered to this running activity are forwarded to the fragment. Before
     * initViews sets the fragment, only the superclass sees them.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        fragment?.onNewIntent(intent)
    }

    override fun initViews(savedInstanceState: Bundle?) {
        // An existing fragment in R.id.a0 is reused, so recreation does not add a second one.
        fragment = supportFragmentManager.findFragmentById(R.id.a0) as? PurchaseFragment
        Logger2.log(AppLogger.formatGeneralOperate("Purchase Page"))

        if (fragment == null) {
            fragment = PurchaseFragment().also {
                FragmentHelper.replaceFragment(supportFragmentManager, it, R.id.a0)
            }
        }
    }
}
