package world.letsgo.booster.android.application

object DeviceAttrReporter : Mb.c_2<Boolean> {
    /**
     * Reports whenever the init request succeeds, whatever Boolean value it emits.
     */
    override fun accept(success: Boolean) {
        DeviceAttrOperate().report()
    }
}
