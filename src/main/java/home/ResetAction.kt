/*
 * A reset callback that asks DeviceUtils to kill the process.
 */
package home

import app.util.DeviceUtils

internal object ResetAction : () -> Unit {
    override fun invoke() {
        DeviceUtils.instance.killProcess()
    }
}
