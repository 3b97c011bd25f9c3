/*
 * Hosts the line-selection screen, a LineCountryFragment, in the shared fragment container.
 * initViews logs the page view and reuses a fragment the manager already holds or installs a new
 * one; the kept reference lets onNewIntent hand later intents to it.
 */
package world.letsgo.booster.android.pages.line

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import app.logging.AppLogger
import app.log.Logger2
import app.util.FragmentHelper
import app.lines.country.LineCountryFragment
import world.letsgo.booster.android.R
import world.letsgo.booster.android.pages.base.BaseSwipeBackActivity

class SelectLineActivity : BaseSwipeBackActivity() {

    private var lineFragment: LineCountryFragment? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_fragment_container
    }

    override fun initViews(savedInstanceState: Bundle?) {
        lineFragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
                as? LineCountryFragment
        Logger2.log(AppLogger.formatActiveView("Lines Page"))

        if (lineFragment == null) {
            val lines = LineCountryFragment()
            FragmentHelper.replaceFragment(supportFragmentManager, lines, R.id.fragment_container)
            lineFragment = lines
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        lineFragment?.onNewIntent(intent)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Tapping the toolbar's home item calls openHome, and the item still goes to the base
            // handler, whose result is returned.
            openHome()
        }
        return super.onOptionsItemSelected(item)
    }
}
