/*
 * A swipe-back screen that shows the password update fragment in R.id.a0 and logs the page view.
 */
package world.letsgo.booster.android.pages.devicemanager.updatepassword

import android.os.Bundle

import androidx.fragment.app.Fragment

import app.log.Logger2
import app.logging.AppLogger
import app.util.FragmentHelper

import password.UpdatePasswordFragment

import world.letsgo.booster.android.R
import world.letsgo.booster.android.pages.base.BaseSwipeBackActivity

class UpdatePasswordActivity : BaseSwipeBackActivity() {
    var updatePasswordFragment: UpdatePasswordFragment? = null
    override fun getLayoutId(): Int {
        return R.layout.a
    }

    override fun initViews(savedInstanceState: Bundle?) {
        // After a configuration change the fragment manager has already re-added the fragment, so
        // it is looked up first. Creating one every time would stack duplicates in R.id.a0.
        val fragment: Fragment? = supportFragmentManager.findFragmentById(R.id.a0)
        updatePasswordFragment = fragment as? UpdatePasswordFragment
        val msg = AppLogger.formatActiveView("UpdatePassword Page")
        Logger2.log(msg)
        // A null result covers both an empty container and a fragment of another type, because the
        // safe cast yields null in both cases.
        if (updatePasswordFragment == null) {
            updatePasswordFragment = UpdatePasswordFragment()
            FragmentHelper.replaceFragment(
                supportFragmentManager, updatePasswordFragment!!, R.id.a0
            )
        }
    }
}
