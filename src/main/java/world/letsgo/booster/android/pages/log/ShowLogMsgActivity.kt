/*
 * Hosts the log-display fragment in a swipe-back activity. It reuses a fragment already held in
 * the container, for example after recreation, and adds a new one only when none is there.
 */
package world.letsgo.booster.android.pages.log

import android.os.Bundle
import world.letsgo.booster.android.pages.base.BaseSwipeBackActivity
import world.letsgo.booster.android.R
import app.util.FragmentHelper
import app.log.DebugLog

class ShowLogMsgActivity : BaseSwipeBackActivity() {

    var logFragment: ShowLogMsgFragment? = null

    override fun getLayoutId(): Int {
        return R.layout.a
    }

    /**
     * The fragment manager is checked first so that a restored instance is not covered by a
     * duplicate.
     */
    override fun initViews(savedInstanceState: Bundle?) {
        val fragment = supportFragmentManager.findFragmentById(R.id.a0)
        logFragment =
            if (fragment !is ShowLogMsgFragment) null else fragment
        DebugLog.d("ShowLogMsgActivity", "load ShowLogMsgFragment")
        if (logFragment == null) {
            logFragment = ShowLogMsgFragment()
            FragmentHelper.replaceFragment(supportFragmentManager, logFragment!!, R.id.a0)
        }
    }
}
