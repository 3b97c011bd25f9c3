/*
 * Swipe-back activity that hosts a PlayWebFragment in the fragment container. It reuses an
 * existing fragment when one is present and passes new intents on to it.
 */
package world.letsgo.booster.android.pages.play

import android.content.Intent
import android.os.Bundle
import world.letsgo.booster.android.pages.base.BaseSwipeBackActivity
import app.core.FragmentHelper
import app.play.PlayWebFragment
import world.letsgo.booster.android.R

class UserPlayActivity : BaseSwipeBackActivity() {

    var playFragment : PlayWebFragment? = null


    override fun getLayoutId() = R.layout.activity_fragment_container


    /**
     * Forwards the intent to the hosted fragment. If initViews has not yet set playFragment, the
     * intent goes no further than the activity.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        playFragment?.onNewIntent(intent)
    }

    /**
     * Reuses a fragment restored by the fragment manager, so recreation does not add a second copy
     * on top.
     */
    override fun initViews(savedInstanceState: Bundle?) {
        val fragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
        playFragment = if (fragment !is PlayWebFragment) {
            null
        } else {
            fragment
        }
        if (playFragment == null) {
            playFragment = PlayWebFragment()
            playFragment?.let {
                FragmentHelper.addFragment(supportFragmentManager,it , R.id.fragment_container)
            }
        }
    }

}
