/*
 * Shows the account settings screen by placing AccountSettingsFragment in the shared container
 * layout. It keeps a reference to that fragment so that later intents can be handed on.
 */
package world.letsgo.booster.android.pages.accountmanager.setting

import account.AccountSettingsFragment
import android.content.Intent
import android.os.Bundle
import app.log.Logger2
import app.logging.AppLogger
import app.util.FragmentHelper
import world.letsgo.booster.android.R
import world.letsgo.booster.android.pages.base.BaseSwipeBackActivity

// 设置页面
class AccountSettingActivity : BaseSwipeBackActivity() {

    private var currentFragment: AccountSettingsFragment? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_fragment_container
    }

    override fun initViews(savedInstanceState: Bundle?) {
        // Reuses a fragment already in the container, such as one restored after recreation; a new
        // one is placed through replaceFragment only when the lookup finds none.
        currentFragment =
            supportFragmentManager.findFragmentById(R.id.fragment_container) as? AccountSettingsFragment
        Logger2.log(AppLogger.formatActiveView("AccountSetting Page"))
        if (currentFragment == null) {
            val fragment = AccountSettingsFragment()
            FragmentHelper.replaceFragment(supportFragmentManager, fragment, R.id.fragment_container)
            currentFragment = fragment
        }
    }

    /**
     * Passes the new intent to the tracked fragment; if none is tracked, the intent is ignored.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        currentFragment?.onNewIntent(intent)
    }

}
