/*
 * Shows the notify page in a swipe-back activity: it inflates R.layout.a, logs the page as an
 * active view, and keeps exactly one NotifyFragment in container R.id.a0.
 */
package world.letsgo.booster.android.pages.notify

import android.os.Bundle
import app.log.Logger2
import app.logging.AppLogger
import notify.NotifyFragment
import app.util.FragmentHelper
import world.letsgo.booster.android.R
import world.letsgo.booster.android.pages.base.BaseSwipeBackActivity

class NotifyActivity : BaseSwipeBackActivity() {
    private var fragment: NotifyFragment? = null
    override fun getLayoutId(): Int =
        R.layout.a

    override fun initViews(savedInstanceState: Bundle?) {
        // The activity reuses a fragment that is already attached to R.id.a0, for example after
        // recreation, so a second copy is not stacked on top of it.
        fragment = supportFragmentManager.findFragmentById(R.id.a0) as? NotifyFragment
        Logger2.log(AppLogger.formatActiveView("Notify Page"))
        if (fragment == null) {
            fragment = NotifyFragment().also {
                FragmentHelper.replaceFragment(supportFragmentManager, it, R.id.a0)
            }
        }
    }
}
