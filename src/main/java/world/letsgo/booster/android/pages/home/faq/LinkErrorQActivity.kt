/*
 * Shows the connection-error FAQ in the shared fragment container without turning swipe-back off.
 * initViews logs the page view, then reuses a LinkErrorFragment the fragment manager already
 * holds, as after recreation, or installs a new one and keeps a reference to it.
 */
package world.letsgo.booster.android.pages.home.faq

import app.logging.AppLogger
import app.log.Logger2
import app.util.FragmentHelper
import faq.LinkErrorFragment
import android.os.Bundle
import world.letsgo.booster.android.R
import world.letsgo.booster.android.pages.base.BaseSwipeBackActivity

/**
 * 连接出错常见问题页面, 支持滑动返回
 */
class LinkErrorQActivity : BaseSwipeBackActivity() {

    private var linkErrorFragment: LinkErrorFragment? = null

    override fun getLayoutId() = R.layout.activity_fragment_container

    override fun initViews(savedInstanceState: Bundle?) {
        linkErrorFragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
                as? LinkErrorFragment

        Logger2.log(AppLogger.formatActiveView("LinErrorQ Page"))
        if (linkErrorFragment == null) {
            val links = LinkErrorFragment()
            FragmentHelper.replaceFragment(supportFragmentManager, links, R.id.fragment_container)
            linkErrorFragment = links
        }
    }
}
