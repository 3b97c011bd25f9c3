/*
 * Shows a ReferralRewardFragment in the shared container layout. Each time its views are set up it
 * logs an active-view record for the RecommendList page.
 */
package world.letsgo.booster.android.pages.recommend.list

import android.os.Bundle
import app.logging.AppLogger
import app.log.Logger2
import app.referral.ReferralRewardFragment
import app.util.FragmentHelper
import world.letsgo.booster.android.R
import world.letsgo.booster.android.pages.base.BaseSwipeBackActivity

class RecommendListActivity:BaseSwipeBackActivity() {

    private var recommendListFragment:ReferralRewardFragment?=null

    override fun getLayoutId() = R.layout.activity_fragment_container

    override fun initViews(savedInstanceState: Bundle?) {
        recommendListFragment = supportFragmentManager.findFragmentById(R.id.fragment_container) as? ReferralRewardFragment

        val p = AppLogger.instance.formatActiveView("RecommendList Page")
        Logger2.instance.log(p)

        // A restored fragment is reused, and a new one is added only when the container is empty,
        // so one instance is kept across recreation.
        if(recommendListFragment==null){
            recommendListFragment = ReferralRewardFragment()
            FragmentHelper.instance.replaceFragment(supportFragmentManager,recommendListFragment!!,R.id.fragment_container)
        }
    }
}
