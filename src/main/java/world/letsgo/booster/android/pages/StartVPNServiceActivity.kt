/*
 * A 1×1 pixel activity in the top-left corner that may start the VPN service and then closes. In
 * the main process it reads a stored preference and the current proxy status, and starts the
 * service only when the preference asks for it and the status state is none of 1, 2 or 3.
 */
package world.letsgo.booster.android.pages

import android.os.Bundle
import android.view.Gravity

import androidx.appcompat.app.AppCompatActivity

import message.model.MessageVpnStatus

import proxymanager.ProxyServiceManager
import proxymanager.VpnActionType

import app.log.DebugLog

import app.util.AppLauncher
import app.util.ProcessUtils

import world.letsgo.booster.android.application.LetsApplication

class StartVPNServiceActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Gravity, zero offsets and a 1×1 size shrink the window so the user barely sees it.
        window.setGravity(Gravity.START or Gravity.TOP )
        val params = window.attributes
        params.x = 0
        params.y = 0
        params.height = 1
        params.width = 1
        window.attributes = params
        DebugLog.d("StartVPNServiceActivity", "StartServiceActivity life process = " + ProcessUtils.getCurrentProcessName())
        if (LetsApplication.getInstance().isMainProcess) {
            // This return leaves onCreate before the preference check and before finish().
            if (AppLauncher.hasVpnImportApp(this)) {
                return
            }
            val sdkHelperPreference: String? = LetsApplication.getStore().getString("manual_disconnect_sdk", "manualDisconnect")
            val status: MessageVpnStatus = ProxyServiceManager.getInstance().buildStatusEvent()
            // The default "manualDisconnect" never matches, so a missing preference means no
            // start. The comparison ignores case, so "ManualConnect" also matches.
            if (sdkHelperPreference.equals("manualconnect", ignoreCase = true)) {
                if (status.state != 2 && status.state != 1 && status.state != 3)
                    ProxyServiceManager.getInstance().startVpnService(VpnActionType.USER_ACTION_STYLE_AUTO)
            }
        }
        // Non-main processes skip straight to here.
        finish()
    }


}
