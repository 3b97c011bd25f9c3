/*
 * Shows the pre-login screen by placing PreLoginFragment in the shared container layout. The
 * fragment reference is stored, but it is not used to forward new intents.
 */
package world.letsgo.booster.android.pages.accountmanager.unlogin

import android.os.Bundle
import app.log.Logger2
import app.logging.AppLogger
import app.util.FragmentHelper
import prelogin.PreLoginFragment
import world.letsgo.booster.android.R
import world.letsgo.booster.android.pages.base.BaseSwipeBackActivity

// 登录页面
class PreLoginActivity : BaseSwipeBackActivity() {

    private var currentFragment: PreLoginFragment? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_fragment_container
    }

    override fun initViews(savedInstanceState: Bundle?) {
        // The container lookup keeps a fragment the manager restored after recreation;
        // replaceFragment runs only when none is found.
        currentFragment =
            supportFragmentManager.findFragmentById(R.id.fragment_container) as? PreLoginFragment
        Logger2.log(AppLogger.formatActiveView("PreLogin Page"))
        if (currentFragment == null) {
            val fragment = PreLoginFragment()
            FragmentHelper.replaceFragment(supportFragmentManager, fragment, R.id.fragment_container)
            currentFragment = fragment
        }
    }

}
