/*
 * Shows the password update screen by placing UpdatePasswordFragment in the shared container
 * layout. It uses the initContent hook and FragmentInserter.addFragment rather than
 * replaceFragment.
 */
package world.letsgo.booster.android.pages.accountmanager.updatepassword

import app.logging.AppLogger
import android.os.Bundle
import app.log.Logger2
import navigation.FragmentInserter
import updatepassword.UpdatePasswordFragment
import world.letsgo.booster.android.R
import world.letsgo.booster.android.pages.base.BaseSwipeBackActivity

/**
 * 更新密码页面
 */
class UpdatePasswordActivity : BaseSwipeBackActivity() {

    private var currentFragment: UpdatePasswordFragment? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_fragment_container
    }

    override fun initContent(savedInstanceState: Bundle?) {
        // Finding an existing fragment in the container, such as one restored after recreation,
        // prevents a second copy being added on top; a new fragment is added only when none is
        // found.
        currentFragment =
            supportFragmentManager.findFragmentById(R.id.fragment_container) as? UpdatePasswordFragment
        Logger2.log(AppLogger.formatActiveView("UpdatePassword Page"))
        if (currentFragment == null) {
            val fragment = UpdatePasswordFragment()
            FragmentInserter.addFragment(supportFragmentManager, fragment, R.id.fragment_container)
            currentFragment = fragment
        }
    }


}
