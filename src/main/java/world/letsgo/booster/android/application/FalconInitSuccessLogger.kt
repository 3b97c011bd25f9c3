/*
 * Logs falconInit success under the LetsApplication tag without inspecting the received Boolean.
 */
package world.letsgo.booster.android.application

import app.log.Logger2

object FalconInitSuccessLogger : io.reactivex.rxjava3.functions.Consumer<Boolean> {
    override fun accept(success: Boolean) {
        Logger2.info("LetsApplication", "############## falconInit Success")
    }
}
