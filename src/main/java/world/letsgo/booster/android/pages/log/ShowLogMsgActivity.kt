package world.letsgo.booster.android.pages.log

import android.os.Bundle
import world.letsgo.booster.android.pages.base.BaseSwipeBackActivity
import world.letsgo.booster.android.pro.R
import world.letsgo.booster.android.utils.FragmentUtils
import world.letsgo.booster.android.utils.LogUtils

class ShowLogMsgActivity : BaseSwipeBackActivity() {

    var logFragment: ShowLogMsgFragment? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_main
    }

    /**
     * After recreation the FragmentManager has already restored the fragment into fl_root_layout.
     * A new one is added only when none is there, so two do not stack.
     */
    override fun setupFragment(savedInstanceState: Bundle?) {
        val fragment = supportFragmentManager.findFragmentById(R.id.fl_root_layout)
        logFragment =
            if (fragment !is ShowLogMsgFragment) null else fragment
        LogUtils.d("load ShowLogMsgFragment")
        if (logFragment == null) {
            logFragment = ShowLogMsgFragment()
            FragmentUtils.addFragment(supportFragmentManager, logFragment!!, R.id.fl_root_layout)
        }
    }
}
