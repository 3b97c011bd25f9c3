/*
 * Reports device attributes on each received value; the Boolean itself is ignored.
 */
package world.letsgo.booster.android.application

import io.reactivex.rxjava3.functions.Consumer

object DeviceAttrReporter : Consumer<Boolean> {
    override fun accept(success: Boolean) {
        DeviceAttrOperate().report()
    }
}
