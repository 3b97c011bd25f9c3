package app.util

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import app.usecase.HomePurchaseUseCase
import app.usecase.LineUseCase
import app.usecase.NotifyUseCase
import app.usecase.PayPerServiceUseCase
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.pages.base.BaseSwipeBackActivity

object AppDialogs {

    private var loadingDialog: Dialog? = null

    private fun showLoadingStatic() {
        loadingDialog?.show()
    }

    fun isApiUri(uri: Uri): Boolean {
        val scheme = uri.scheme
        val host = uri.host
        return "letsvpn2".equals(scheme, ignoreCase = true) && "api".equals(host, ignoreCase = true)
    }

    object LineResultHandler : (LineUseCase.LineResponse) -> Unit {
        override fun invoke(b: LineUseCase.LineResponse) {
            AppDialogs.showLoadingStatic()
        }
    }

    class ShowDialogAfterDelayOne(private val activity: BaseSwipeBackActivity) : (LineUseCase.LineResponse) -> Unit {
        override fun invoke(b: LineUseCase.LineResponse) {
            activity.runDelayed(500L, DismissDialogActionOne)
        }

        object DismissDialogActionOne : () -> Unit {
            override fun invoke() {
                AppDialogs.loadingDialog?.dismiss()
            }
        }
    }

    class ShowNodesErrorHandler(private val activity: BaseSwipeBackActivity) : (Throwable) -> Unit {
        override fun invoke(err: Throwable) {
            activity.showError(err, true, onRetry = OpenNodesUriAction)
        }

        object OpenNodesUriAction : () -> Unit {
            override fun invoke() {
                AppDialogs.isApiUri(Uri.parse("letsvpn2://api/nodes"))
            }
        }
    }

    object DismissOnCancelResult : (NotifyUseCase.NotifyResponse) -> Unit {
        override fun invoke(b: NotifyUseCase.NotifyResponse) {
            AppDialogs.showLoadingStatic()
        }
    }

    class ShowDialogAfterDelayTwo(private val activity: BaseSwipeBackActivity) : (NotifyUseCase.NotifyResponse) -> Unit {
        override fun invoke(b: NotifyUseCase.NotifyResponse) {
            activity.runDelayed(500L, DismissDialogActionTwo)
        }

        object DismissDialogActionTwo : () -> Unit {
            override fun invoke() {
                AppDialogs.loadingDialog?.dismiss()
            }
        }
    }

    class ShowNoticeErrorHandler(private val activity: BaseSwipeBackActivity) : (Throwable) -> Unit {
        override fun invoke(err: Throwable) {
            activity.showError(err, true, onRetry = OpenNoticeUriAction)
        }

        object OpenNoticeUriAction : () -> Unit {
            override fun invoke() {
                AppDialogs.isApiUri(Uri.parse("letsvpn2://api/app/notice"))
            }
        }
    }

    object DismissOnRetryResult : (PayPerServiceUseCase.ServiceResponse) -> Unit {
        override fun invoke(b: PayPerServiceUseCase.ServiceResponse) {
            AppDialogs.showLoadingStatic()
        }
    }

    class ShowDialogAfterDelayThree(private val activity: BaseSwipeBackActivity) : (PayPerServiceUseCase.ServiceResponse) -> Unit {
        override fun invoke(b: PayPerServiceUseCase.ServiceResponse) {
            activity.runDelayed(500L, DismissDialogActionThree)
        }

        object DismissDialogActionThree : () -> Unit {
            override fun invoke() {
                AppDialogs.loadingDialog?.dismiss()
            }
        }
    }

    class ShowServicesErrorHandler(private val activity: BaseSwipeBackActivity) : (Throwable) -> Unit {
        override fun invoke(err: Throwable) {
            activity.showError(err, true, onRetry = OpenServicesUriAction)
        }

        object OpenServicesUriAction : () -> Unit {
            override fun invoke() {
                AppDialogs.isApiUri(Uri.parse("letsvpn2://api/services"))
            }
        }
    }

    class RedirectHandler(private val activity: BaseSwipeBackActivity) : (HomePurchaseUseCase.HomeResult) -> Unit {
        override fun invoke(b: HomePurchaseUseCase.HomeResult) {
            val context: Context = activity
            val uri = Uri.parse(b.redirectUrl)
            // Links with the app's own scheme are skipped while the id is 0
            if (LetsApplication.getApp().getUserId() == 0L && uri.scheme?.startsWith("letsvpn2") == true) {
                return
            }
            if (uri.scheme.equals("letsvpn2", ignoreCase = true) && uri.host.equals("cs", ignoreCase = true)) {
                val message = uri.getQueryParameter("message")
                CustomerService.open(context, message)
                return
            }
            val intent = Intent(Intent.ACTION_VIEW, uri)
            if (intent.resolveActivity(context.packageManager) != null) {
                try {
                    context.startActivity(intent)
                } catch (e: Exception) {
                }
            }
        }
    }

    class ShowRedirectErrorHandler(private val activity: BaseSwipeBackActivity) : (Throwable) -> Unit {
        override fun invoke(err: Throwable) {
            activity.showError(err, true, onRetry = OpenRedirectionUriAction)
        }

        object OpenRedirectionUriAction : () -> Unit {
            override fun invoke() {
                AppDialogs.isApiUri(Uri.parse("letsvpn2://api/redirection"))
            }
        }
    }
}
