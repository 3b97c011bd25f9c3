/*
 * A swipe-back screen that hosts the device manager fragment in R.id.a0, logs the page as active,
 * and passes new intents on to that fragment.
 */
package world.letsgo.booster.android.pages.devicemanager

import android.content.Intent
import android.os.Bundle

import androidx.fragment.app.Fragment

import app.device.ui.DeviceManagerFragment
import app.log.Logger2
import app.logging.AppLogger
import app.util.FragmentHelper

import world.letsgo.booster.android.R
import world.letsgo.booster.android.pages.base.BaseSwipeBackActivity

class DeviceManagerActivity : BaseSwipeBackActivity() {
    override fun getLayoutId(): Int {
        return R.layout.a
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Forwarding lets the fragment react when the activity is relaunched with new extras.
        // Before initViews sets the field it is null, and the safe call does nothing.
        deviceManagerFragment?.onNewIntent(intent)
    }

    /**
     * This field is set in initViews, either to the fragment restored from R.id.a0 or to a new
     * instance.
     */
    var deviceManagerFragment: DeviceManagerFragment? = null

    override fun initViews(savedInstanceState: Bundle?) {
        // Reusing a restored fragment keeps its state. A new one is created only when the
        // container is empty or holds another type.
        val fragment: Fragment? = supportFragmentManager.findFragmentById(R.id.a0)
        deviceManagerFragment = fragment as? DeviceManagerFragment
        val msg = AppLogger.formatActiveView("DeviceManager Pager")
        Logger2.log(msg)
        if (deviceManagerFragment == null) {
            deviceManagerFragment = DeviceManagerFragment()
            FragmentHelper.replaceFragment(
                supportFragmentManager, deviceManagerFragment!!, R.id.a0
            )
        }
    }
}
