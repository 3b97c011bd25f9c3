/*
 * Shows the account deletion screen by placing AccountDeleteFragment in the shared container
 * layout. It keeps a reference to that fragment so that later intents can be handed to it.
 */
package world.letsgo.booster.android.pages.accountmanager.delete

import app.accountdelete.AccountDeleteFragment
import android.content.Intent
import android.os.Bundle
import app.log.Logger2
import app.logging.AppLogger
import app.util.FragmentHelper
import world.letsgo.booster.android.R
import world.letsgo.booster.android.pages.base.BaseSwipeBackActivity

// 账户删除页面
class AccountDeleteActivity : BaseSwipeBackActivity() {

    private var currentFragment: AccountDeleteFragment? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_fragment_container
    }

    override fun initViews(savedInstanceState: Bundle?) {
        // Reuses a fragment already in the container, such as one restored after recreation;
        // FragmentHelper.replaceFragment is called only when none is found.
        currentFragment =
            supportFragmentManager.findFragmentById(R.id.fragment_container) as? AccountDeleteFragment
        Logger2.log(AppLogger.formatActiveView("AccountDelete Page"))
        if (currentFragment == null) {
            val fragment = AccountDeleteFragment()
            FragmentHelper.replaceFragment(supportFragmentManager, fragment, R.id.fragment_container)
            currentFragment = fragment
        }
    }

    /**
     * A new intent for this instance goes to the tracked fragment, or is dropped if none is
     * tracked.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        currentFragment?.onNewIntent(intent)
    }

}
