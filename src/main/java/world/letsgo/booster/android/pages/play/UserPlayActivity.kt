package world.letsgo.booster.android.pages.play

import android.content.Intent
import android.os.Bundle
import world.letsgo.booster.android.pages.base.BaseSwipeBackActivity
import world.letsgo.booster.android.pro.R
import world.letsgo.booster.android.utils.FragmentUtils

class UserPlayActivity : BaseSwipeBackActivity() {

    var playFragment : UserPlayFragment? = null


    override fun getLayoutId() = R.layout.activity_main


    /**
     * Passes a redelivered intent to the fragment. While playFragment is null, the intent is not
     * forwarded.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        playFragment?.onNewIntent(intent)
    }

    /**
     * This reuses the UserPlayFragment restored into fl_root_layout, so onNewIntent reaches the
     * fragment that is shown. A new one is added only when that slot holds none.
     */
    override fun setupFragment(savedInstanceState: Bundle?) {
        val fragment = supportFragmentManager.findFragmentById(R.id.fl_root_layout)
        playFragment = if (fragment !is UserPlayFragment) {
            null
        } else {
            fragment
        }
        if (playFragment == null) {
            playFragment = UserPlayFragment()
            playFragment?.let {
                FragmentUtils.addFragment(supportFragmentManager,it , R.id.fl_root_layout)
            }
        }
    }

}
