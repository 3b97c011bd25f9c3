/*
 * Wraps fragment transactions for adding or replacing fragments in a container and for showing and
 * dismissing dialog fragments by tag. Each commit is scheduled rather than run at once, so the
 * fragment is not yet attached when these methods return.
 */
package app.core

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import app.dialog.ApiResponseDialogFragment

object FragmentHelper {
    fun addFragment(fragmentManager: FragmentManager, fragment: Fragment, containerViewId: Int) {
        val transaction = fragmentManager.beginTransaction()
        transaction.add(containerViewId, fragment)
        transaction.commit()
    }

    fun replaceFragment(fragmentManager: FragmentManager, fragment: Fragment, containerViewId: Int) {
        val transaction = fragmentManager.beginTransaction()
        transaction.replace(containerViewId, fragment)
        transaction.commit()
    }

    fun showDialog(activity: FragmentActivity, fragment: DialogFragment, fragTag: String) {
        val manager = activity.supportFragmentManager
        val transaction = manager.beginTransaction()
        // The tag given here is the one dismissDialog later looks up.
        transaction.add(fragment, fragTag)
        transaction.commit()
    }

    fun dismissDialog(activity: FragmentActivity, fragTag: String) {
        val manager = activity.supportFragmentManager
        val f = manager.findFragmentByTag(fragTag)
        if (f is DialogFragment) {
            val dialog = f.dialog
            // Dismissal happens only while the dialog is showing. A missing tag or a non-dialog
            // fragment is ignored.
            if (dialog != null && dialog.isShowing) {
                val s = f as? ApiResponseDialogFragment
                s?.setSuppressDismissListener(true)
                f.dismiss()
            }
        }
    }
}
