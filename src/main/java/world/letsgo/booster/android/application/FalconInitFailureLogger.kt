/*
 * Logs a falconInit failure with the throwable's message under the LetsApplication tag.
 */
package world.letsgo.booster.android.application

import app.log.Logger2

object FalconInitFailureLogger : io.reactivex.rxjava3.functions.Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        Logger2.error("LetsApplication", "############## falconInit Fail ${throwable.message}")
    }
}
