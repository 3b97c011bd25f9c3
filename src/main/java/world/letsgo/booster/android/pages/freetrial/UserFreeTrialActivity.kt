/*
 * A swipe-back screen that hosts the free trial fragment in R.id.a0 and forwards each new intent
 * to it. Unlike the sibling screens, it logs no page view.
 */
package world.letsgo.booster.android.pages.freetrial

import android.content.Intent
import android.os.Bundle

import androidx.fragment.app.Fragment

import app.util.FragmentHelper

import freetrial.FreeTrialFragment

import world.letsgo.booster.android.R
import world.letsgo.booster.android.pages.base.BaseSwipeBackActivity

class UserFreeTrialActivity : BaseSwipeBackActivity() {
    var freeTrialFragment: FreeTrialFragment? = null
    override fun getLayoutId(): Int {
        return R.layout.a
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Without this, a relaunch that delivers a new intent to the existing activity would not
        // reach the fragment. When the field is still null, the intent is dropped.
        freeTrialFragment?.onNewIntent(intent)
    }

    override fun initViews(savedInstanceState: Bundle?) {
        val fragment: Fragment? = supportFragmentManager.findFragmentById(R.id.a0)
        // This reuses a fragment the system restored, so a new one is added only when R.id.a0
        // holds none of this type.
        freeTrialFragment = fragment as? FreeTrialFragment
        if (freeTrialFragment == null) {
            freeTrialFragment =
                FreeTrialFragment()
            FragmentHelper.replaceFragment(
                supportFragmentManager,
                freeTrialFragment!!,
                R.id.a0
            )
        }
    }
}
