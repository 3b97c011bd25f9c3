/*
 * Hosts DeviceManagerFragment in the shared single-container layout. It keeps a reference to that
 * fragment so that intents delivered to the running activity can be passed on to it.
 */
package world.letsgo.booster.android.pages.accountmanager

import app.logging.AppLogger
import android.content.Intent
import android.os.Bundle
import devicemanager.DeviceManagerFragment
import app.log.Logger2
import navigation.FragmentInserter
import world.letsgo.booster.android.R
import world.letsgo.booster.android.pages.base.BaseSwipeBackActivity

class DeviceManagerActivity : BaseSwipeBackActivity() {

    private var currentFragment: DeviceManagerFragment? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_fragment_container
    }

    override fun initContent(savedInstanceState: Bundle?) {
        // Checks the container first, so a fragment the manager restored after recreation is
        // reused instead of stacked; a new one is added through FragmentInserter only when none is
        // found.
        currentFragment =
            supportFragmentManager.findFragmentById(R.id.fragment_container) as? DeviceManagerFragment
        Logger2.log(AppLogger.formatActiveView("DeviceManager Pager"))
        if (currentFragment == null) {
            val fragment = DeviceManagerFragment()
            FragmentInserter.addFragment(supportFragmentManager, fragment, R.id.fragment_container)
            currentFragment = fragment
        }
    }

    /**
     * Forwards the new intent to the tracked fragment; if no fragment is tracked, the intent is
     * ignored.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        currentFragment?.handleNewIntent(intent)
    }

}
