/*
 * Wraps single-step fragment transactions that are committed at once.
 */
package app.util

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager

object FragmentHelper {

    val instance: FragmentHelper
        get() = this


    /**
     * replace removes any fragments already in the container. commit runs asynchronously and
     * throws once the activity state is saved.
     */
    fun replaceFragment(fragmentManager: FragmentManager, fragment: Fragment, containerId: Int) {
        val transaction = fragmentManager.beginTransaction()
        transaction.replace(containerId, fragment)
        transaction.commit()
    }

    fun addFragment(activity: FragmentActivity, fragment: Fragment, fragTag: String) {
        val supportFragmentManager = activity.supportFragmentManager
        val transaction = supportFragmentManager.beginTransaction()
        transaction.add(fragment, fragTag)
        transaction.commit()
    }
}
