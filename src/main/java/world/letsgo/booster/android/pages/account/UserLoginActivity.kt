/*
 * A swipe-back screen that hosts the account login fragment in container R.id.a0 and logs the page
 * as active.
 */
package world.letsgo.booster.android.pages.account

import android.os.Bundle

import androidx.fragment.app.Fragment

import app.account.AccountFragment
import app.log.Logger2
import app.logging.AppLogger
import app.util.FragmentHelper

import world.letsgo.booster.android.R
import world.letsgo.booster.android.pages.base.BaseSwipeBackActivity

class UserLoginActivity : BaseSwipeBackActivity() {
    var loginFragment: AccountFragment? = null
    override fun getLayoutId(): Int {
        return R.layout.a
    }

    override fun initViews(savedInstanceState: Bundle?) {
        // After recreation the fragment manager still holds the old fragment. Reusing it, and
        // replacing only when none is found or it is another type, stops duplicate login fragments
        // being stacked.
        val fragment: Fragment? = supportFragmentManager.findFragmentById(R.id.a0)
        loginFragment = fragment as? AccountFragment
        val msg = AppLogger.formatActiveView("Login Account Page")
        Logger2.log(msg)
        if (loginFragment == null) {
            loginFragment = AccountFragment()
            FragmentHelper.replaceFragment(
                supportFragmentManager, loginFragment!!, R.id.a0
            )
        }
    }
}
