package home

import app.util.DeviceInfo2

/**
 * Calls killProcess on the shared instance; holds no state, so one object serves every caller.
 */
internal object ResetAction : () -> Unit {
    override fun invoke() {
        DeviceInfo2.instance.killProcess()
    }
}
