/*
 * An entry screen that either shows the guide fragment or, after a short delay, moves on to
 * HomeActivity. shouldShowGuide() decides this from stored login flags. initViews attaches the
 * fragment, onStart posts the delayed launch, and onStop and onDestroy clear any launch still
 * pending on the main-thread handler.
 */
package world.letsgo.booster.android.pages.guide

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import androidx.fragment.app.Fragment

import analytics2.AnalyticsTracker

import app.util.FragmentHelper

import guide.GuideFragment

import world.letsgo.booster.android.R
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.pages.base.BaseSwipeBackActivity
import world.letsgo.booster.android.pages.home.HomeActivity

class GuideActivity : BaseSwipeBackActivity() {
    var guideFragment: GuideFragment? = null

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Returns false only when the store is ready, Login_Success is true and needReopenViewPager is
     * false. For example, true with false gives !(true && true), which is false, so home opens. If
     * the store is not initialized, the guide always shows.
     */
    private fun shouldShowGuide(): Boolean {
        val showGuide: Boolean = if (LetsApplication.getInstance().isStoreInitialized()) {
            val loginSuccess = LetsApplication.getStore().getBoolean("Login_Success", false)
            val needReopenViewPager = LetsApplication.getStore().getBoolean("needReopenViewPager", false)
            !(loginSuccess && !needReopenViewPager)
        } else {
            true
        }
        return showGuide
    }

    private companion object {
        private fun launchHome(activity: GuideActivity) {
            val mainActivity = Intent(activity, HomeActivity::class.java)
            // The zero transition and the NO_ANIMATION flag make the switch to home appear
            // instantly.
            activity.overridePendingTransition(0, 0)
            mainActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            // If no activity resolves the intent, nothing is started, but the guide is still
            // finished.
            if (mainActivity.resolveActivity(
                    activity.packageManager
                ) != null
            ) {
                try {
                    activity.startActivity(mainActivity)
                } catch (e: Exception) {
                    // a failed launch still closes the guide
                }
            }
            activity.finish()
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        // Passing null removes every pending callback and message, so a queued launchHome cannot
        // run on a destroyed activity.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onResume() {
        super.onResume()
        // The comparison with true means "splash" is also recorded when guideFragment is null, as
        // it is for users who skip the guide.
        if (guideFragment?.hasResumed() != true) {
            AnalyticsTracker.setCurrentScreen("splash")
        }
    }


    override fun onStart() {
        super.onStart()
        if (shouldShowGuide().not()) {
            // Each onStart posts a new launch 300 ms later. If the activity stops within that
            // window, onStop cancels it, so home opens only after the activity becomes visible
            // again.
            handler.postDelayed({ launchHome(this) }, 300L)
        }
    }

    override fun onStop() {
        super.onStop()
        // Clearing here drops a pending launchHome when the user leaves within the 300 ms window.
        handler.removeCallbacksAndMessages(null)
    }

    override fun getLayoutId(): Int {
        return R.layout.a
    }

    override fun initViews(savedInstanceState: Bundle?) {
        // Swipe-back is turned off so the entry screen cannot be dismissed with a gesture.
        setSwipeBackEnable(false)
        // When the BackHomeLauncher extra is true, the activity closes at once and no fragment is
        // attached.
        if (intent.getBooleanExtra("BackHomeLauncher", false)) {
            finish(); return
        }
        if (shouldShowGuide()) {
            // Only when the guide shows is the fragment restored from R.id.a0 or created, which
            // avoids duplicates after recreation. Otherwise the container stays empty until
            // launchHome runs.
            val fragment: Fragment? = supportFragmentManager.findFragmentById(R.id.a0)
            guideFragment = fragment as? GuideFragment
            if (guideFragment == null) {
                guideFragment = GuideFragment()
                FragmentHelper.replaceFragment(
                    supportFragmentManager, guideFragment!!, R.id.a0
                )
            }
        }
    }
}
