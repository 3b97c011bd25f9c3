/*
 * Hosts the home screen in one fragment container and keeps the app running in the background when
 * Back is pressed. initViews turns off swipe-back, then reuses the HomeFragment the fragment
 * manager already holds or installs a new one, keeping it so later intents reach it. Back opens
 * the launcher instead of closing the activity; if that throws, the error is reported and the
 * guide page is tried.
 */
package world.letsgo.booster.android.pages.home

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import com.google.firebase.crashlytics.FirebaseCrashlytics
import app.logging.AppLogger
import app.log.Logger2
import app.util.FragmentHelper
import home.HomeFragment
import world.letsgo.booster.android.R
import world.letsgo.booster.android.pages.base.BaseSwipeBackActivity
import world.letsgo.booster.android.pages.guide.GuideActivity

/**
 * 主页
 */
class HomeActivity : BaseSwipeBackActivity() {

    private var fragment: HomeFragment? = null

    override fun getLayoutId() = R.layout.activity_fragment_container

    override fun initViews(savedInstanceState: Bundle?) {
        setSwipeBackEnable(false)
        // Finds a fragment restored after recreation, so a second HomeFragment is not stacked on
        // top of it.
        fragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
                as? HomeFragment
        Logger2.log(AppLogger.formatActiveView("MainHome Page"))
        if (fragment == null) {
            val homeFragment = HomeFragment()
            FragmentHelper.replaceFragment(supportFragmentManager, homeFragment, R.id.fragment_container)
            fragment = homeFragment
        }
    }

    /**
     * Passes the new intent on to the fragment
     * @param intent Intent
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        fragment?.onNewIntent(intent)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try { // 这里是后台运行
                val i = Intent(Intent.ACTION_MAIN)
                i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                i.addCategory(Intent.CATEGORY_HOME)
                i.addCategory(Intent.CATEGORY_DEFAULT)
                startActivity(i)
                // Consuming the key stops the default Back handling from finishing the activity.
                return true
            } catch (ignore: Exception) {
                runCatching { FirebaseCrashlytics.getInstance().recordException(ignore) }
                // 无法回到桌面时打开引导页
                val backHome = Intent(this, GuideActivity::class.java)
                backHome.putExtra("BackHomeLauncher", true)
                if (backHome.resolveActivity(packageManager) != null) {
                    try {
                        startActivity(backHome)
                    } catch (_: Exception) {

                    }
                }
            }
        }
        // Reached for other keys and whenever the launcher launch threw, so Back then also gets
        // its default handling.
        return super.onKeyDown(keyCode, event)
    }
}
