/*
 * Hosts a ReferralFragment in the shared container layout and forwards later intents to it. Each
 * time views are set up it logs an active-view record for the Recommend page.
 */
package world.letsgo.booster.android.pages.recommend

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import app.log.Logger2
import app.logging.AppLogger
import app.util.FragmentHelper
import referral.ReferralFragment
import world.letsgo.booster.android.R
import world.letsgo.booster.android.pages.base.BaseSwipeBackActivity

class RecommendActivity:BaseSwipeBackActivity() {


    private var recommendFragment:ReferralFragment?=null

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        recommendFragment?.onNewIntent(intent)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar home button calls openHome, but the item still goes to super afterwards, so
        // the base class can act on it too.
        if(item.itemId== android.R.id.home){
            openHome()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun getLayoutId() = R.layout.activity_fragment_container

    override fun initViews(savedInstanceState: Bundle?) {
        recommendFragment = supportFragmentManager.findFragmentById(R.id.fragment_container) as? ReferralFragment

        val p = AppLogger.instance.formatActiveView("Recommend Page")
        Logger2.instance.log(p)

        // A fragment is created and added only when none was restored into the container, so
        // recreation does not stack a second copy.
        if(recommendFragment==null){
            recommendFragment = ReferralFragment()
            FragmentHelper.instance.replaceFragment(supportFragmentManager,recommendFragment!!,R.id.fragment_container)
        }
    }

}
