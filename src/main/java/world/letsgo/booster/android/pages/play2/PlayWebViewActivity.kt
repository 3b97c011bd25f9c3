/*
 * Hosts a PlayWebFragment in container R.id.a0 of a swipe-back activity and passes each key press
 * to that fragment.
 */
package world.letsgo.booster.android.pages.play2

import android.os.Bundle
import android.view.KeyEvent
import app.play.PlayWebFragment
import app.util.FragmentHelper
import world.letsgo.booster.android.R
import world.letsgo.booster.android.pages.base.BaseSwipeBackActivity

class PlayWebViewActivity : BaseSwipeBackActivity() {

    private var fragment: PlayWebFragment? = null

    override fun getLayoutId(): Int
        = R.layout.a

    override fun initViews(savedInstanceState: Bundle?) {
        // A fragment already in R.id.a0 is kept, and a new one is created and attached only when
        // none is found.
        fragment = supportFragmentManager.findFragmentById(R.id.a0) as? PlayWebFragment
        if (fragment == null) {
            fragment = PlayWebFragment()
            FragmentHelper.replaceFragment(supportFragmentManager, fragment!!, R.id.a0)
        }
    }

    /**
     * Every key code goes to the fragment's handleKeyBack. The superclass handler is never called,
     * and false reports the key as not consumed.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        fragment?.handleKeyBack(keyCode)
        return false
    }
}
