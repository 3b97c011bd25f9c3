/*
 * Hosts the referrer-binding page as a single ReferrerFragment in the shared container. initViews
 * reuses a fragment the manager already holds or installs a new one, and the stored reference lets
 * onNewIntent pass intents delivered to this running activity on to that fragment; before
 * initViews sets it, they reach only the base class.
 */
package world.letsgo.booster.android.pages.home.referrer

import android.content.Intent
import android.os.Bundle
import app.util.FragmentHelper
import app.referrer.ReferrerFragment
import world.letsgo.booster.android.R
import world.letsgo.booster.android.pages.base.BaseSwipeBackActivity

/**
 * 绑定推荐人页面
 */
class VerifyReferrerIdActivity : BaseSwipeBackActivity() {

    private var referrerFragment: ReferrerFragment? = null

    override fun getLayoutId() = R.layout.activity_fragment_container

    override fun initViews(savedInstanceState: Bundle?) {
        referrerFragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
                as? ReferrerFragment

        if (referrerFragment == null) {
            val referrer = ReferrerFragment()
            FragmentHelper.replaceFragment(supportFragmentManager, referrer, R.id.fragment_container)
            referrerFragment = referrer
        }
    }


    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        referrerFragment?.onNewIntent(intent)
    }
}
