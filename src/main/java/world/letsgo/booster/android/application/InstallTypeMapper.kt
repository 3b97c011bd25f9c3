package world.letsgo.booster.android.application

import app.account.api.ApiAgentManager
import app.install.LaunchType
import app.log.Logger2

/**
 * Stores the resolved install type and starts the init request, flagging copy installs.
 */
object InstallTypeMapper : Mb.d_2<LaunchType, Jb.g_2<Boolean>> {
    /**
     * Saves the install type before starting the init request. Only COPY_INSTALL sets the copy
     * flag.
     */
    override fun apply(installType: LaunchType): Jb.g_2<Boolean> {
        Logger2.info("AppInstallation", "Get Current Install Type")
        DeviceAttrOperate().saveInstallType(installType)
        val copyInstall = installType == LaunchType.COPY_INSTALL
        return ApiAgentManager.getInstance().createInitObservable(copyInstall)
    }
}
