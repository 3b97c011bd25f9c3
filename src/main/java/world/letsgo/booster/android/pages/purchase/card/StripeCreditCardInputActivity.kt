/*
 * Hosts a Stripe card-entry fragment on a swipe-back page. initViews reuses the fragment already
 * in the container or adds a new one, and keeps a reference to it. Back presses and new intents
 * are then passed to that fragment.
 */
package world.letsgo.booster.android.pages.purchase.card

import android.content.Intent
import android.os.Bundle

import androidx.activity.OnBackPressedCallback

import app.logging.AppLogger
import app.payment.StripePurchaseFragment
import app.core.FragmentHelper
import app.log.Logger2

import world.letsgo.booster.android.R
import world.letsgo.booster.android.pages.base.BaseSwipeBackActivity

class StripeCreditCardInputActivity : BaseSwipeBackActivity() {

    private var cardFragment: StripePurchaseFragment? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_stripe_credit_card_input
    }

    override fun initViews(savedInstanceState: Bundle?) {
        // A fragment restored after recreation is found here, so a new one is added only when none
        // is attached, keeping a single form in the container.
        cardFragment =
            supportFragmentManager.findFragmentById(R.id.fragment_container) as? StripePurchaseFragment


        Logger2.log(AppLogger.formatActiveView("StripeCreditCardInput Page"))

        if (cardFragment == null) {
            StripePurchaseFragment().let {
                FragmentHelper.addFragment(supportFragmentManager, it, R.id.fragment_container)
                cardFragment = it
            }
        }

        // Lets the card form react before the page closes.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                cardFragment?.checkCardInput()
                // The page closes after the check, since nothing here reads its result.
                finish()
            }
        })
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // This is skipped when no fragment is held.
        cardFragment?.onNewIntent(intent)
    }
}
