package app.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import app.dialog.ActionDialog
import app.usecase.AccountUseCase
import app.usecase.DevicesInfoUseCase
import app.usecase.PlayerInfoUseCase
import app.usecase.QrImageLoadUseCase
import app.usecase.ReferrersLoadUseCase
import app.usecase.UpdateCheckUseCase
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.pages.base.BaseSwipeBackActivity

object AppDialogs {

    /**
     * Shows the error with a link action that parses a fixed URI and passes it to isApiUri. The
     * other error handlers follow the same pattern, each with its own path.
     */
    private class EnsureTrialErrorHandler(private val activity: BaseSwipeBackActivity) : (Throwable) -> Unit {
        override fun invoke(e: Throwable) {
            activity.showError(e, true, link = EnsureTrialLinkAction)
        }

        private object EnsureTrialLinkAction : () -> Unit {
            override fun invoke() {
                handleEnsureTrialLink()
            }

            private fun handleEnsureTrialLink() {
                val uri = Uri.parse("letsvpn2://api/ensure-trial")
                isApiUri(uri)
            }
        }
    }

    private class PromotionErrorHandler(private val activity: BaseSwipeBackActivity) : (Throwable) -> Unit {
        override fun invoke(e: Throwable) {
            activity.showError(e, true, link = PromotionLinkAction)
        }

        private object PromotionLinkAction : () -> Unit {
            override fun invoke() {
                handlePromotionLink()
            }

            private fun handlePromotionLink() {
                val uri = Uri.parse("letsvpn2://api/device/promotion")
                isApiUri(uri)
            }
        }
    }

    private class RankingErrorHandler(private val activity: BaseSwipeBackActivity) : (Throwable) -> Unit {
        override fun invoke(e: Throwable) {
            activity.showError(e, true, link = RankingLinkAction)
        }

        private object RankingLinkAction : () -> Unit {
            override fun invoke() {
                handleRankingLink()
            }

            private fun handleRankingLink() {
                val uri = Uri.parse("letsvpn2://api/ranking")
                isApiUri(uri)
            }
        }
    }

    /**
     * A null action makes the fallback a no-op instead of a crash.
     */
    private class NullableAction(private val actionRef: (() -> Unit)?) : ActionDialog.FallbackListener {
        override fun onFallback() {
            if (actionRef != null) {
                actionRef.invoke()
            }
        }
    }

    /**
     * Same null handling as NullableAction, for the dialog's main action.
     */
    private class NullableAction2(private val actionRef: (() -> Unit)?) : ActionDialog.ActionListener {
        override fun onAction() {
            if (actionRef != null) {
                actionRef.invoke()
            }
        }
    }

    /**
     * Wraps the lambda in a named class that only forwards the call.
     */
    private class ActionForwarder(private val action: () -> Unit) : () -> Unit {
        override fun invoke() {
            action.invoke()
        }
    }

    private class ActionForwarder2(private val action: () -> Unit) : () -> Unit {
        override fun invoke() {
            action.invoke()
        }
    }

    private class ActionForwarder3(private val action: () -> Unit) : () -> Unit {
        override fun invoke() {
            action.invoke()
        }
    }

    /**
     * Hides the loading indicator whenever the dialog closes, whichever way it was dismissed.
     */
    private class LoadingDismissListener : ActionDialog.DismissListener {
        override fun onDismiss() {
            setLoadingVisible(false)
        }
    }

    private class UpgradeErrorHandler(private val activity: BaseSwipeBackActivity) : (Throwable) -> Unit {
        override fun invoke(e: Throwable) {
            activity.showError(e, true, link = UpgradeLinkAction)
        }

        private object UpgradeLinkAction : () -> Unit {
            override fun invoke() {
                handleUpgradeLink()
            }

            private fun handleUpgradeLink() {
                val uri = Uri.parse("letsvpn2://api/upgrade")
                isApiUri(uri)
            }
        }
    }

    private class DeviceErrorHandler(private val activity: BaseSwipeBackActivity) : (Throwable) -> Unit {
        override fun invoke(e: Throwable) {
            activity.showError(e, true, link = DeviceLinkAction)
        }

        private object DeviceLinkAction : () -> Unit {
            override fun invoke() {
                handleDeviceLink()
            }

            private fun handleDeviceLink() {
                val uri = Uri.parse("letsvpn2://api/device")
                isApiUri(uri)
            }
        }
    }

    private class UserErrorHandler(private val activity: BaseSwipeBackActivity) : (Throwable) -> Unit {
        override fun invoke(e: Throwable) {
            activity.showError(e, true, link = UserLinkAction)
        }

        private object UserLinkAction : () -> Unit {
            override fun invoke() {
                handleUserLink()
            }

            private fun handleUserLink() {
                val uri = Uri.parse("letsvpn2://api/user")
                isApiUri(uri)
            }
        }
    }

    // Runs the given action, then opens this app's system settings page if one resolves.
    private class OpenAppSettingsAction(private val action: () -> Unit, private val context: Context) : () -> Unit {
        /**
         * The action runs before the settings lookup, so it always happens even when no settings
         * screen resolves or starting it throws.
         */
        override fun invoke() {
            action.invoke()
            // Any failure here is swallowed, so opening settings never breaks the caller; the user
            // just stays on the current screen.
            try {
                val intent = Intent().apply {
                    // Inside apply this `action` is the Intent's own property, not the
                    // constructor's lambda, because the Intent receiver is the closest.
                    action = android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    data = Uri.parse("package:" + LetsApplication.instance().packageName)
                }
                // Without this check, a device with no matching settings screen would make
                // startActivity throw ActivityNotFoundException.
                if (intent.resolveActivity(LetsApplication.instance().packageManager) != null) {
                    context.startActivity(intent)
                }
            } catch (e: Exception) {
            }
        }
    }

    private object EnsureTrialHandler : (AccountUseCase.AccountResponse) -> Unit {
        override fun invoke(response: AccountUseCase.AccountResponse) {
            handleEnsureTrial(response)
        }

        private fun handleEnsureTrial(response: AccountUseCase.AccountResponse) {
            val responseDialog = response.responseDialog
            if (responseDialog != null) {
                // The path is passed with its %s placeholder unfilled. No dialog is shown when the
                // response carries none.
                showApiDialog("app30/users/%s/ensure-trial", responseDialog, link = EnsureTrialLinkAction)
            }
        }

        private object EnsureTrialLinkAction : () -> Unit {
            override fun invoke() {
                handleEnsureTrialLink()
            }
        }

        private fun handleEnsureTrialLink() {
            val uri = Uri.parse("letsvpn2://api/ensure-trial")
            isApiUri(uri)
        }
    }

    private class UpdateCheckCallback(private val activity: BaseSwipeBackActivity) : (UpdateCheckUseCase.UpdateResponse) -> Unit {
        override fun invoke(response: UpdateCheckUseCase.UpdateResponse) {
            handleUpdateCheck(response)
        }

        private fun handleUpdateCheck(response: UpdateCheckUseCase.UpdateResponse) {
            val updateInfo = response.updateInfo
            // Without update info nothing is shown. Both dialog callbacks are no-ops, so the
            // dialog's buttons trigger nothing further here.
            if (updateInfo != null) {
                activity.showUpdateDialogFor(updateInfo, NoOpAction(), NoOpAction2())
            }
        }

        private class NoOpAction : () -> Unit {
            override fun invoke() {}
        }

        private class NoOpAction2 : () -> Unit {
            override fun invoke() {}
        }
    }

    /**
     * The result is ignored, including null; only the loading indicator is shown. The three
     * handlers that follow do the same for their own result types.
     */
    private object ConfirmResultHandler : (PlayerInfoUseCase.ResponseValue?) -> Unit {
        override fun invoke(t: PlayerInfoUseCase.ResponseValue?) {
            showLoading()
        }
    }

    private object ConfirmResultHandler2 : (QrImageLoadUseCase.QrResponseValue?) -> Unit {
        override fun invoke(t: QrImageLoadUseCase.QrResponseValue?) {
            showLoading()
        }
    }

    private object ConfirmResultHandler3 : (DevicesInfoUseCase.ResponseValue?) -> Unit {
        override fun invoke(t: DevicesInfoUseCase.ResponseValue?) {
            showLoading()
        }
    }

    private object ConfirmResultHandler4 : (ReferrersLoadUseCase.ReferrersResponseValue?) -> Unit {
        override fun invoke(t: ReferrersLoadUseCase.ReferrersResponseValue?) {
            showLoading()
        }
    }

    private class DelayedDismissHandler(private val activity: BaseSwipeBackActivity) : (PlayerInfoUseCase.ResponseValue?) -> Unit {
        override fun invoke(t: PlayerInfoUseCase.ResponseValue?) {
            // Dismissal waits 500 ms after the result arrives, whether or not the result is null.
            activity.runDelayed(500, DismissDialogAction())
        }

        private class DismissDialogAction : () -> Unit {
            override fun invoke() {
                // loadingDialog is read when the delay ends, not when it is scheduled, so whatever
                // dialog is current then is dismissed; if there is none, nothing happens.
                val dialog = loadingDialog
                dialog?.dismiss()
            }
        }
    }

    private class DelayedDismissHandler2(private val activity: BaseSwipeBackActivity) : (QrImageLoadUseCase.QrResponseValue?) -> Unit {
        override fun invoke(t: QrImageLoadUseCase.QrResponseValue?) {
            activity.runDelayed(500, DismissDialogAction2())
        }

        private class DismissDialogAction2 : () -> Unit {
            override fun invoke() {
                val dialog = loadingDialog
                dialog?.dismiss()
            }
        }
    }

    private class DelayedDismissHandler3(private val activity: BaseSwipeBackActivity) : (DevicesInfoUseCase.ResponseValue?) -> Unit {
        override fun invoke(t: DevicesInfoUseCase.ResponseValue?) {
            activity.runDelayed(500, DismissDialogAction3())
        }

        private class DismissDialogAction3 : () -> Unit {
            override fun invoke() {
                val dialog = loadingDialog
                dialog?.dismiss()
            }
        }
    }

    private class DelayedDismissHandler4(private val activity: BaseSwipeBackActivity) : (ReferrersLoadUseCase.ReferrersResponseValue?) -> Unit {
        override fun invoke(t: ReferrersLoadUseCase.ReferrersResponseValue?) {
            activity.runDelayed(500, DismissDialogAction4())
        }

        private class DismissDialogAction4 : () -> Unit {
            override fun invoke() {
                val dialog = loadingDialog
                dialog?.dismiss()
            }
        }
    }
}
