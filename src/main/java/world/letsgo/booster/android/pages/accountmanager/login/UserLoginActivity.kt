/*
 * Shows the login screen by placing a new AccountFragment in the shared container layout. No
 * reference to the fragment is kept, and new intents are not forwarded.
 */
package world.letsgo.booster.android.pages.accountmanager.login

import android.os.Bundle
import app.log.Logger2
import app.logging.AppLogger
import app.util.FragmentHelper
import app.account.AccountFragment
import world.letsgo.booster.android.R
import world.letsgo.booster.android.pages.base.BaseSwipeBackActivity

// 用户登录页面
class UserLoginActivity : BaseSwipeBackActivity() {

    override fun getLayoutId(): Int {
        return R.layout.activity_fragment_container
    }

    override fun initViews(savedInstanceState: Bundle?) {
        Logger2.log(AppLogger.formatActiveView("Login Account Page"))
        // Created on each initViews call, without looking in the container first.
        val fragment = AccountFragment()
        FragmentHelper.replaceFragment(supportFragmentManager, fragment, R.id.fragment_container)
    }

}
