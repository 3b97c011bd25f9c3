package app.util

import analytics2.EventParams
import analytics2.EventTracker
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import app.apidialog.ApiResponseDialogFragment
import app.googlepay.NetworkType
import app.log.Logger2
import app.logging.AppLogger
import pl.droidsonroids.gif.GifDrawable
import pl.droidsonroids.gif.GifImageView
import app.di.AppContainer
import rxutil.bindTo
import app.usecase.AccountUseCase
import app.usecase.DevicesInfoUseCase
import app.usecase.HomePurchaseUseCase
import app.usecase.LineUseCase
import app.usecase.NotifyUseCase
import app.usecase.PayPerServiceUseCase
import app.usecase.PlayerInfoUseCase
import app.usecase.QrImageLoadUseCase
import app.usecase.ReferrersLoadUseCase
import app.usecase.UpdateCheckUseCase
import world.letsgo.booster.android.R
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.data.bean.ApiResponseDialog
import world.letsgo.booster.android.pages.base.BaseSwipeBackActivity
import yl.s_2
import java.lang.ref.WeakReference

/**
 * Shows at most one tracked dialog at a time: each show method returns early while
 * isAnyDialogShowing() is true. Alert and action dialogs are held weakly. The image and loading
 * dialogs are held directly and cleared by their click and dismiss handlers.
 */
object AppDialogs {

    private var apiDialogRef: WeakReference<AlertDialog>? = null
    private var dialogRef: WeakReference<Dialog>? = null
    private var imageDialog: Dialog? = null
    private var loadingDialog: Dialog? = null
    /**
     * Covers the fragment-based API dialog, which has no Dialog reference in this object to query.
     */
    private var apiDialogShowing = false

    /**
     * Both buttons close the dialog before their callbacks, since neither button sets autoDismiss.
     */
    fun showPermissionDialog(
        context: Context,
        confirmPermission: () -> Unit,
        cancelPermission: () -> Unit,
    ) {
        val title = context.getString(R.string.dialog_title_tip)
        val message = context.getString(R.string.qr_save_permission_note)
        val positive = context.getString(R.string.dialog_confirm)
        val negative = context.getString(R.string.dialog_cancel)
        showConfirmDialog(
            title,
            message,
            positive,
            false,
            confirmPermission,
            negative,
            false,
            cancelPermission,
        )
    }
    fun showPermissionDialogWithLabel(
        context: Context,
        confirmPermission: () -> Unit,
        cancelPermission: () -> Unit,
    ) {
        val title = context.getString(R.string.dialog_title_tip)
        val message = context.getString(R.string.qr_save_permission_note)
        val positive = context.getString(R.string.dialog_settings)
        showConfirmDialog(
            title,
            message,
            positive,
            false,
            {
                // Tries this package's app-details settings first, then the general settings
                // screen. confirmPermission runs only when neither screen could be started.
                try {
                    val intent = Intent().apply {
                        action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        // 添加 Package 標籤
                        data = Uri.fromParts("package", context.packageName, null)
                        addCategory(Intent.CATEGORY_DEFAULT)
                    }
                    context.startActivity(intent)
                } catch (e: Exception) {
                    // 如果 Activity 找不到，跳轉全域設定
                    try {
                        val intent = Intent(Settings.ACTION_SETTINGS).apply {
                            addCategory(Intent.CATEGORY_DEFAULT)
                        }
                        context.startActivity(intent)
                    } catch (settingsException: Exception) {
                        // 如果還是找不到，執行原本的 Callback
                        confirmPermission.invoke()
                    }
                }
                // 關閉本 App Activity
                if (context is Activity) {
                    // Runs after any of the three outcomes above, whenever the context is an
                    // Activity.
                    context.finish()
                }
            },
            context.getString(R.string.dialog_cancel),
            false,
            cancelPermission
    )
}

    /**
     * Non-null labels add buttons. autoDismiss and autoDismissNeg decide whether the matching
     * button closes the dialog before its callback (false) or leaves it open (true).
     */
    fun showConfirmDialog(
        title: String,
        message: String,
        positive: String?,
        autoDismiss: Boolean = false,
        confirmPermission: () -> Unit,
        negative: String?,
        autoDismissNeg: Boolean = false,
        cancelPermission: () -> Unit,
    ) {
        // Returns silently when another dialog is up, no current activity exists, or the activity
        // is not a BaseSwipeBackActivity with read-media permission. Neither callback runs in that
        // case.
        if (isAnyDialogShowing()) return
        val ctx = LetsApplication.instance().currentActivityRef?.get() ?: return
        if (ctx !is BaseSwipeBackActivity || !ctx.hasReadMediaPermission()) return
        val builder = AlertDialog.Builder(ctx)
        builder.setCancelable(false)
        builder.setTitle(title as CharSequence)
        builder.setMessage(message as CharSequence)
        if (positive != null) {
            builder.setPositiveButton(positive) { dialogInterface: DialogInterface, i: Int ->
                onPositiveDialogClick(confirmPermission, dialogInterface, i)
            }
            // Setting the button again with a null listener drops the dismissing handler above.
            // The View listener attached after show() then runs confirmPermission without closing
            // the dialog, so autoDismiss = true keeps the dialog open.
            if (autoDismiss) {
                builder.setPositiveButton(positive as CharSequence?, null)
            }
        }
        if (negative != null) {
            builder.setNegativeButton(negative) { dialogInterface: DialogInterface, i: Int ->
                onNegativeDialogClick(cancelPermission, dialogInterface, i)
            }
            if (autoDismissNeg) {
                builder.setNegativeButton(negative as CharSequence?, null)
            }
        }
        val dialog = builder.create()
        // Assigned before show() so isAnyDialogShowing can see this dialog. A weak reference does
        // not keep the dismissed dialog or its activity alive.
        apiDialogRef = WeakReference(dialog)
        if (!ctx.isFinishing && !ctx.isDestroyed) {
            dialog.show()
        }
        // The buttons exist only once show() has run. If the activity was finishing and show() was
        // skipped, getButton yields null and no listener is attached.
        if (positive != null && autoDismiss) {
            apiDialogRef?.get()?.getButton(DialogInterface.BUTTON_POSITIVE)?.setOnClickListener { view: View ->
                onPositiveButtonClick(confirmPermission, view)
            }
        }
        if (negative != null && autoDismissNeg) {
            apiDialogRef?.get()?.getButton(DialogInterface.BUTTON_NEGATIVE)?.setOnClickListener { view: View ->
                onNegativeButtonClick(cancelPermission, view)
            }
        }
        apiDialogRef?.get()?.let {
            UiHelper.setButtonStyle(ctx, it)
        }
    }

    fun showApiErrorDialog(
        apiResponse: String?,
        response: ApiResponseDialog,
        retryMethod: (() -> Unit)? = null,
        fallbackMethod: (() -> Unit)? = null,
    ) {
        if (isAnyDialogShowing()) return
        val ctx = LetsApplication.instance().currentActivityRef?.get() ?: return
        if (ctx !is BaseSwipeBackActivity || !ctx.hasReadMediaPermission()) return

        val dialogBody = response.dialog
        val buttonCount = dialogBody?.dialogButtons?.size ?: 0
        // A missing body or fewer than three buttons goes to the fragment. Three or more use the
        // custom dialog, which reads only indices 0 to 2 and ignores any extra buttons. Indexing
        // is in range because buttonCount >= 3 here.
        if (dialogBody == null || buttonCount < 3) {
            val fragment = ApiResponseDialogFragment().newInstance(response, apiResponse)
            fragment.isCancelable = false
            fragment.fallbackListener = { fallbackMethod?.invoke() }
            fragment.actionListener = { retryMethod?.invoke() }
            fragment.dismissListener = object : ApiResponseDialogFragment.OnDismissListener {
                override fun onDismiss() {
                    apiDialogShowing = false
                }
            }
            trackDialogEvent(apiResponse, response.name, "show")
            // Set before the fragment is added, so a call arriving in between already sees a
            // dialog. Only the fragment's dismissListener resets it.
            apiDialogShowing = true
            FragmentHelper.addFragment(ctx as FragmentActivity, fragment, "ApiDialogFragment")
        } else {
            val title = response.name
            val describe = response.dialog?.dialogTitle
            val explanation = response.dialog?.dialogDesc
            val first = s_2(response.dialog?.dialogButtons?.get(0)?.btnText, response.dialog?.dialogButtons?.get(0)?.btnUrl, response.dialog?.dialogButtons?.get(0)?.btnName)
            val second = s_2(response.dialog?.dialogButtons?.get(1)?.btnText, response.dialog?.dialogButtons?.get(1)?.btnUrl, response.dialog?.dialogButtons?.get(1)?.btnName)
            val third = s_2(response.dialog?.dialogButtons?.get(2)?.btnText, response.dialog?.dialogButtons?.get(2)?.btnUrl, response.dialog?.dialogButtons?.get(2)?.btnName)
            showActionDialog(ctx, apiResponse, title, describe, explanation, first, second, third, retryMethod, fallbackMethod)
        }
    }

    fun showActionDialog(
        ctx: Activity,
        apiResponse: String?,
        title: String?,
        describe: String?,
        explanation: String?,
        first: s_2<String?, String?, String?>?,
        second: s_2<String?, String?, String?>?,
        third: s_2<String?, String?, String?>?,
        retryMethod: (() -> Unit)?,
        fallbackMethod: (() -> Unit)?,
    ) {
        if (isAnyDialogShowing()) return
        val dialog = Dialog(ctx, R.style.DialogTheme)
        dialog.setContentView(R.layout.dialog_api_action)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        // With a non-empty explanation, describe becomes the title and explanation the body. With
        // a null or empty explanation, describe moves to the body and the title view keeps its
        // layout text. For example, describe "A" with explanation "" shows "A" as the body.
        if (describe != null && !explanation.isNullOrEmpty()) {
            dialog.findViewById<TextView>(R.id.tv_api_title).setText(describe)
        }
        if (explanation == null || explanation.isEmpty()) {
            if (describe != null) {
                dialog.findViewById<TextView>(R.id.tv_api_desc).setText(describe)
            }
        } else {
            dialog.findViewById<TextView>(R.id.tv_api_desc).setText(explanation)
        }
        if (first != null) {
            val button = dialog.findViewById<Button>(R.id.btn_api_first)
            button.setText(first.d())
            button.setOnClickListener { view: View ->
                onFirstActionClick(apiResponse, title, first, dialog, fallbackMethod, retryMethod, ctx, view)
            }
        }
        if (second != null) {
            val button = dialog.findViewById<Button>(R.id.btn_api_second)
            button.setText(second.d())
            button.setOnClickListener { view: View ->
                onSecondActionClick(apiResponse, title, second, dialog, fallbackMethod, retryMethod, ctx, view)
            }
        }
        if (third != null) {
            val button = dialog.findViewById<Button>(R.id.btn_api_third)
            button.setText(third.d())
            button.setOnClickListener { view: View ->
                onThirdActionClick(apiResponse, title, third, dialog, retryMethod, ctx, fallbackMethod, view)
            }
        }
        // Stored even when show() is skipped; isShowing then stays false, so the reference does
        // not block later dialogs.
        AppDialogs.dialogRef = WeakReference(dialog)
        if (!ctx.isFinishing && !ctx.isDestroyed) {
            trackDialogEvent(apiResponse, title, "show")
            dialog.show()
        }
    }
    private fun onPositiveDialogClick(
        confirmPermission: () -> Unit,
        dialogInterface: DialogInterface?,
        i: Int,
    ) {
        dialogInterface?.dismiss()
        confirmPermission.invoke()
        apiDialogRef = null
    }

    private fun onNegativeDialogClick(
        cancelPermission: () -> Unit,
        dialogInterface: DialogInterface?,
        i: Int,
    ) {
        dialogInterface?.dismiss()
        cancelPermission.invoke()
        apiDialogRef = null
    }

    /**
     * The dialog is left open here. Clearing apiDialogRef means isAnyDialogShowing stops counting
     * it, so another dialog can be stacked on top.
     */
    private fun onPositiveButtonClick(
        confirmPermission: () -> Unit,
        view: View,
    ) {
        confirmPermission.invoke()
        apiDialogRef = null
    }

    private fun onNegativeButtonClick(
        cancelPermission: () -> Unit,
        view: View,
    ) {
        cancelPermission.invoke()
        apiDialogRef = null
    }

    private fun onFirstActionClick(
        apiResponse: String?,
        title: String?,
        first: s_2<String?, String?, String?>,
        dialog: Dialog,
        fallbackMethod: (() -> Unit)?,
        retryMethod: (() -> Unit)?,
        ctx: Activity,
        view: View,
    ) {
        trackDialogEvent(apiResponse, title, first.f())
        if (first.e().isNullOrEmpty()) {
            dialog.dismiss()
            AppDialogs.dialogRef = null
        } else {
            val url = first.e()
            if (url != null) {
                if (isRetryUri(Uri.parse(url))) {
                    retryMethod?.invoke()
                } else {
                    if (isApiUri(Uri.parse(url))) {
                        handleDeepLink(Uri.parse(url))
                    } else if (url.length > 0) {
                        val uri = Uri.parse(url)
                        // The callback runs only when an external activity took the link
                        var shouldClose = true
                        // While gid is 0, any scheme starting with "letsvpn2" is dropped: nothing
                        // opens and fallback does not run here. startsWith also matches longer
                        // schemes such as "letsvpn2x".
                        if ((LetsApplication.instance().gid == 0L) && uri.scheme?.startsWith("letsvpn2") == true) {
                            shouldClose = false
                        } else {
                            if ((uri.scheme?.equals("letsvpn2", true) == true) && (uri.host?.equals("cs", true) == true)) {
                                val message = uri.getQueryParameter("message")
                                NotificationDialogs.openCustomerService(ctx, message)
                                shouldClose = false
                            } else {
                                val intent = Intent("android.intent.action.VIEW", uri)
                                // A null result means no installed app handles the link, so
                                // nothing starts. Once an activity resolves, shouldClose is true
                                // even if startActivity throws.
                                val activities = intent.resolveActivity(ctx.packageManager)
                                if (null != activities) {
                                    try {
                                        ctx.startActivity(intent)
                                    } catch (e: Exception) {
                                    }
                                    shouldClose = true
                                } else {
                                    shouldClose = false
                                }
                            }
                        }
                        if (shouldClose) {
                            fallbackMethod?.invoke()
                        }
                    }
                }
                dialog.dismiss()
                AppDialogs.dialogRef = null
            }
        }
        fallbackMethod?.invoke()
    }

    private fun onSecondActionClick(
        apiResponse: String?,
        title: String?,
        second: s_2<String?, String?, String?>,
        dialog: Dialog,
        fallbackMethod: (() -> Unit)?,
        retryMethod: (() -> Unit)?,
        ctx: Activity,
        view: View,
    ) {
        trackDialogEvent(apiResponse, title, second.f())
        if (second.e().isNullOrEmpty()) {
            dialog.dismiss()
            AppDialogs.dialogRef = null
        } else {
            val url = second.e()
            if (url != null) {
                if (isRetryUri(Uri.parse(url))) {
                    retryMethod?.invoke()
                } else {
                    if (isApiUri(Uri.parse(url))) {
                        handleDeepLink(Uri.parse(url))
                    } else if (url.length > 0) {
                        val uri = Uri.parse(url)
                        var shouldClose = true
                        if ((LetsApplication.instance().gid == 0L) && uri.scheme?.startsWith("letsvpn2") == true) {
                            shouldClose = false
                        } else {
                            if ((uri.scheme?.equals("letsvpn2", true) == true) && (uri.host?.equals("cs", true) == true)) {
                                val message = uri.getQueryParameter("message")
                                NotificationDialogs.openCustomerService(ctx, message)
                                shouldClose = false
                            } else {
                                val intent = Intent("android.intent.action.VIEW", uri)
                                val activities = intent.resolveActivity(ctx.packageManager)
                                if (null != activities) {
                                    try {
                                        ctx.startActivity(intent)
                                    } catch (e: Exception) {
                                    }
                                    shouldClose = true
                                } else {
                                    shouldClose = false
                                }
                            }
                        }
                        if (shouldClose) {
                            fallbackMethod?.invoke()
                        }
                    }
                }
                dialog.dismiss()
                AppDialogs.dialogRef = null
            }
        }
        fallbackMethod?.invoke()
    }
    /**
     * Uses the same link dispatch as the first button. On an empty link it only dismisses and
     * returns.
     */
    private fun onThirdActionClick(
        apiResponse: String?,
        title: String?,
        third: s_2<String?, String?, String?>,
        dialog: Dialog,
        retryMethod: (() -> Unit)?,
        ctx: Activity,
        fallbackMethod: (() -> Unit)?,
        view: View,
    ) {
        trackDialogEvent(apiResponse, title, third.f())
        if (third.e().isNullOrEmpty()) {
            dialog.dismiss()
            AppDialogs.dialogRef = null
            return
        }
        val url = third.e()
        if (url != null) {
            if (isRetryUri(Uri.parse(url))) {
                retryMethod?.invoke()
            } else {
                if (isApiUri(Uri.parse(url))) {
                    handleDeepLink(Uri.parse(url))
                } else if (url.isNotEmpty()) {
                    val uri = Uri.parse(url)
                    val shouldClose = if ((LetsApplication.instance().gid == 0L) && (uri.scheme?.startsWith("letsvpn2") == true)) {
                        false
                    } else {
                        if ((uri.scheme?.equals("letsvpn2", true) == true) && (uri.host?.equals("cs", true) == true)) {
                            val message = uri.getQueryParameter("message")
                            NotificationDialogs.openCustomerService(ctx, message)
                            false
                        } else {
                            val intent = Intent("android.intent.action.VIEW", uri)
                            val activities = intent.resolveActivity(ctx.packageManager)
                            if (null != activities) {
                                try {
                                    ctx.startActivity(intent)
                                } catch (e: Exception) {
                                }
                                true
                            } else {
                                false
                            }
                        }
                    }
                    if (shouldClose) {
                        fallbackMethod?.invoke()
                    }
                }
            }
            dialog.dismiss()
            AppDialogs.dialogRef = null
        }
    }
    fun showImageDialog(
        ctx: Context,
        imgKey: String,
        jpeg: Boolean,
        imgData: ByteArray,
        imgClickOption: () -> Unit,
        imgCloseOption: () -> Unit,
        dialogDismissListener: () -> Unit
    ) {
        // A non-null field blocks re-entry even before isAnyDialogShowing is consulted. It is
        // cleared by the close, click and dismiss handlers.
        if(imageDialog != null) return
        if(isAnyDialogShowing()) return
        // This local shadows the field; the field is assigned only after show(), at the end.
        val imageDialog = Dialog(ctx,R.style.DialogTheme)
        imageDialog.setContentView(R.layout.dialog_image)
        imageDialog.setCancelable(false)
        imageDialog.setCanceledOnTouchOutside(false)
        val view = imageDialog.findViewById<ImageView>(R.id.iv_close)
        val img = imageDialog.findViewById<GifImageView>(R.id.iv_image)
        view.setOnClickListener{ view: View -> onImageCloseClick(imgKey, imgCloseOption, imageDialog, view) }
        val layoutParams = img.layoutParams as ConstraintLayout.LayoutParams
        if (jpeg) {
            var gif: GifDrawable = GifDrawable(imgData)
            // Width is 65% of the screen, and height keeps the image's aspect ratio. For example,
            // a 1080 px screen gives 1080 * 65 / 100 = 702, and a 400x300 image gets 702 / 400 *
            // 300 = 526.5, truncated to 526.
            layoutParams.width = (UiHelper.getScreenWidth(ctx) * 65 / 100)
            layoutParams.height =
                (layoutParams.width.toDouble() / gif.getIntrinsicWidth() * gif.getIntrinsicHeight()).toInt()
            img.setImageDrawable(gif)
        }
        else {
            val image: Bitmap? = BitmapHelper.decodeBytes(imgData)
            // Undecodable bytes return before show() and before the field is set, so nothing is
            // left blocking later dialogs.
            if (image == null) return
            layoutParams.width = (UiHelper.getScreenWidth(ctx) * 65 / 100)
            layoutParams.height = (layoutParams.width.toDouble() / image.getWidth() * image.getHeight()).toInt()
            img.setImageBitmap(image)
        }
        img.setLayoutParams(layoutParams)
        img.setOnClickListener({ view: View -> onImageClick(imageDialog, imgClickOption, imgKey, view) })
        imageDialog.setOnDismissListener({ dialogInterface: DialogInterface -> onImageDismiss(dialogDismissListener, dialogInterface) })
        trackDialogEvent("/app30/app/dialog", imgKey, "show")
        imageDialog.show()
        AppDialogs.imageDialog = imageDialog
    }

    fun showExpireDialog(
        formattedDate: String,
        genAndPayLabel: Boolean,
        saveQr: () -> Unit,
        confirmPay: () -> Unit
    ) {
        if (isAnyDialogShowing()) return
        val ctx = LetsApplication.instance().currentActivityRef?.get() ?: return
        if (ctx !is BaseSwipeBackActivity || !ctx.hasReadMediaPermission()) return
        val dialog = Dialog(ctx, R.style.DialogTheme)
        dialog.setContentView(R.layout.dialog_pay_qr)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.findViewById<TextView>(R.id.tv_expire_date).text = formattedDate
        val saveQrButton = dialog.findViewById<Button>(R.id.btn_save_qr)
        // When genAndPayLabel is true, only the pay button remains.
        saveQrButton.visibility = if (genAndPayLabel) View.GONE else View.VISIBLE
        saveQrButton.setOnClickListener { view ->
            onSaveQrClick(saveQr, dialog, view)
        }
        dialog.findViewById<Button>(R.id.btn_confirm_pay).setOnClickListener { view ->
            onConfirmPayClick(confirmPay, dialog, view)
        }
        // Shares the dialogRef slot with the action dialog, replacing whatever reference was
        // stored there.
        dialogRef = WeakReference(dialog)
        if (!ctx.isFinishing && !ctx.isDestroyed) {
            dialog.show()
        }
    }
    /**
     * The callback runs before dismissal and the reference is cleared afterwards;
     * onConfirmPayClick follows the same order.
     */
    private fun onSaveQrClick(saveQr: () -> Unit, dialog: Dialog, view: View) {
        saveQr.invoke()
        dialog.dismiss()
        dialogRef = null
    }
    private fun onConfirmPayClick(confirmPay: () -> Unit, dialog: Dialog, view: View) {
        confirmPay.invoke()
        dialog.dismiss()
        dialogRef = null
    }
    private fun onImageClick(
        imageDialog: Dialog,
        imgClickOption: () -> Unit,
        imgKey: String,
        view: View
    ) {
        // Dismissing also fires onImageDismiss, so dialogDismissListener runs on this path as
        // well.
        imageDialog.dismiss()
        AppDialogs.imageDialog = null
        imgClickOption.invoke()
        trackDialogEvent("/app30/app/dialog", imgKey, "click")
    }

    /**
     * Runs on every dismissal path, so the field is cleared even when the dialog is closed from
     * outside these handlers.
     */
    private fun onImageDismiss(dialogDismissListener: () -> Unit, dialogInterface: DialogInterface?) {
        imageDialog = null
        dialogDismissListener.invoke()
    }

    private fun onImageCloseClick(
        imgKey: String,
        imgCloseOption: () -> Unit,
        imageDialog: Dialog,
        view: View
    ) {
        trackDialogEvent("/app30/app/dialog", imgKey, "close")
        imgCloseOption.invoke()
        imageDialog.dismiss()
        AppDialogs.imageDialog = null
    }
    /**
     * Counts the AlertDialog from showConfirmDialog, whichever Dialog sits in dialogRef (action or
     * expire), the image dialog and the fragment flag. Loading and two-button dialogs are not
     * tracked, so they neither block nor are blocked.
     */
    fun isAnyDialogShowing(): Boolean {
        val alertDialog = apiDialogRef?.get()
        val dialog = alertDialog?.isShowing == true
        val dialogRef2 = dialogRef?.get()
        val showing2 = dialogRef2?.isShowing == true
        val imgDialog = imageDialog?.isShowing == true || apiDialogShowing
        return dialog || showing2 || imgDialog
    }
    /**
     * Dispatches on the exact path; a null, empty or unlisted path does nothing. Every branch
     * needs the current activity to be a BaseSwipeBackActivity and binds its request to that
     * activity's disposables.
     */
    fun handleDeepLink(uri: Uri) {
        if(uri.path.isNullOrEmpty()) return
        when (uri.path) {
            "/services" -> {
                val ctx = LetsApplication.instance().currentActivityRef?.get() as? BaseSwipeBackActivity ?: return
                AppContainer.getInstance().levelService.execute(PayPerServiceUseCase.ServiceRequestValues("ApiDialog", true))
                    .c(NetworkType.schedulers())
                    .k(DismissOnRetryResult)
                    .E(
                        ShowDialogAfterDelayThree(ctx),
                        ShowServicesErrorHandler(ctx)
                    )
                    .bindTo(ctx.disposables())
                return
            }
            "/app/upgrade" -> {
                val ctx = LetsApplication.instance().currentActivityRef?.get() as? BaseSwipeBackActivity ?: return
                AppContainer.getInstance().rechargeService.execute(UpdateCheckUseCase.UpdateRequestValues())
                    .c(NetworkType.schedulers())
                    .E(
                        UpdateCheckCallback(ctx),
                        UpgradeErrorHandler(ctx)
                    )
                    .bindTo(ctx.disposables())
                return
            }
            "/services/redirection" -> {

                val ctx = LetsApplication.instance().currentActivityRef?.get() as? BaseSwipeBackActivity ?: return
                AppContainer.getInstance().inviteService.execute(HomePurchaseUseCase.HomeRequestValues("ApiDialog", System.currentTimeMillis()))
                    .c(NetworkType.schedulers())
                    .E(
                        RedirectHandler(ctx),
                        ShowRedirectErrorHandler(ctx)
                    )
                    .bindTo(ctx.disposables())
                return
            }
            "/app/notice" -> {
                val ctx = LetsApplication.instance().currentActivityRef?.get() as? BaseSwipeBackActivity ?: return
                AppContainer.getInstance().reportService.execute(NotifyUseCase.NotifyRequestValues(true))
                    .c(NetworkType.schedulers())
                    .k(DismissOnCancelResult)
                    .E(
                        ShowDialogAfterDelayTwo(ctx),
                        ShowNoticeErrorHandler(ctx)
                    )
                    .bindTo(ctx.disposables())
                return
            }
            "/device/promotion" -> {
                val ctx = LetsApplication.instance().currentActivityRef?.get() as? BaseSwipeBackActivity ?: return
                AppContainer.getInstance().loginService.execute(ReferrersLoadUseCase.ReferrersRequestValues(true))
                    .c(NetworkType.schedulers())
                    .k(ConfirmResultHandler4)
                    .E(
                        DelayedDismissHandler4(ctx),
                        PromotionErrorHandler(ctx)
                    )
                    .bindTo(ctx.disposables())
                return
            }
            "/app/ranking" -> {
                val ctx = LetsApplication.instance().currentActivityRef?.get() as? BaseSwipeBackActivity ?: return
                AppContainer.getInstance().shopService.execute(PlayerInfoUseCase.RequestValues(true))
                    .c(NetworkType.schedulers())
                    .k(ConfirmResultHandler)
                    .E(
                        DelayedDismissHandler(ctx),
                        RankingErrorHandler(ctx)
                    )
                    .bindTo(ctx.disposables())
                return
            }
            "/user" -> {
                val ctx = LetsApplication.instance().currentActivityRef?.get() as? BaseSwipeBackActivity ?: return
                AppContainer.getInstance().paymentService.execute(DevicesInfoUseCase.RequestValues(true))
                    .c(NetworkType.schedulers())
                    .k(ConfirmResultHandler3)
                    .E(
                        DelayedDismissHandler3(ctx),
                        UserErrorHandler(ctx)
                    )
                    .bindTo(ctx.disposables())
                return
            }
            "/users/ensure-trial" -> {
                val ctx = LetsApplication.instance().currentActivityRef?.get() as? BaseSwipeBackActivity ?: return
                AppContainer.getInstance().couponService.execute(AccountUseCase.AccountRequest())
                    .c(NetworkType.schedulers())
                    .E(
                        EnsureTrialHandler,
                        EnsureTrialErrorHandler(ctx)
                    )
                    .bindTo(ctx.disposables())
                return
            }
            "/nodes" -> {
                val ctx = LetsApplication.instance().currentActivityRef?.get() as? BaseSwipeBackActivity ?: return
                AppContainer.getInstance().storeService.execute(LineUseCase.RequestValues(true))
                    .c(NetworkType.schedulers())
                    .k(DismissOnAuthResult)
                    .E(
                        ShowDialogAfterDelay(ctx),
                        ShowNetworkErrorHandler(ctx)
                    )
                    .bindTo(ctx.disposables())
                return
            }
            "/device" -> {
                val ctx = LetsApplication.instance().currentActivityRef?.get() as? BaseSwipeBackActivity ?: return
                AppContainer.getInstance().notificationService.execute(QrImageLoadUseCase.QrRequestValues(true))
                    .c(NetworkType.schedulers())
                    .k(ConfirmResultHandler2)
                    .E(
                        DelayedDismissHandler2(ctx),
                        DeviceErrorHandler(ctx)
                    )
                    .bindTo(ctx.disposables())
                return
            }
            else -> return
        }
    }
    fun isApiUri(uri: Uri): Boolean {
        // Scheme and host compare case-insensitively. A null scheme or host gives false, because
        // Kotlin's nullable equals does not throw. A match also logs the path.
        if (uri.scheme.equals("letsvpn2", true) && uri.host.equals("api", true)) {
            val message = AppLogger.formatGeneralOperate("Uri Path: ${uri.path}")
            Logger2.log(message)
            return true
        }
        return false
    }

    fun isRetryUri(uri: Uri): Boolean {
        return uri.scheme.equals("letsvpn2", true) && uri.host.equals("api", true) && uri.query?.contains("retry", true) == true
    }
    /**
     * Null arguments are omitted from the params rather than sent as empty values.
     */
    fun trackDialogEvent(name: String?, dialog: String?, action: String?) {
        val params = EventParams()
        if (name != null) {
            params.put("API", name)
        }
        if (dialog != null) {
            params.put("Dialog", dialog)
        }
        if (action != null) {
            params.put("Action", action)
        }
        EventTracker.track(params, 3, "API_Dialog")
    }
    fun showLoadingDialog() {
        val currentActivityRef = LetsApplication.instance().currentActivityRef
        val ctx = currentActivityRef?.get() as? Activity ?: return
        if (ctx !is BaseSwipeBackActivity || !ctx.hasReadMediaPermission()) return
        val loadingRef = NetworkType.loadingDialogRef()
        val shownDialog = loadingRef?.get() as? Dialog
        // Shows a new dialog only when the NetworkType reference is missing, cleared or not
        // showing. The dialog created here is kept in loadingDialog.
        if (loadingRef == null || shownDialog == null || !shownDialog.isShowing) {
            val dialog = Dialog(ctx)
            // Value 1 is Window.FEATURE_NO_TITLE, and it has to be requested before
            // setContentView.
            dialog.requestWindowFeature(1)
            dialog.setContentView(R.layout.dialog_loading)
            dialog.setCancelable(false)
            // A colour of 0 is fully transparent, so only the layout's own background shows; the
            // 0.1 dim barely darkens the activity behind.
            dialog.window?.setBackgroundDrawable(ColorDrawable(0))
            dialog.window?.setDimAmount(0.1f)
            AppDialogs.loadingDialog = dialog
            dialog.show()
        }
    }

    /**
     * Not checked against isAnyDialogShowing and not stored in any field, so it can appear over
     * other dialogs.
     */
    fun showTwoButtonDialog(
        title: String,
        message: String,
        leftBtn: String?,
        leftBtnClickListener: () -> Unit,
        rightBtn: String?,
        rightBtnClickListener: () -> Unit
    ) {
        val currentActivityRef = LetsApplication.instance().currentActivityRef
        val ctx = currentActivityRef?.get() as? Activity ?: return
        if (ctx !is BaseSwipeBackActivity || !ctx.hasReadMediaPermission()) return

        val dialog = Dialog(ctx).apply {
            requestWindowFeature(1) // Window.FEATURE_NO_TITLE
            setContentView(R.layout.dialog_two_button)
            setCancelable(false)
            setCanceledOnTouchOutside(false)
            window?.setBackgroundDrawable(ColorDrawable(0))
        }

        val titleView = dialog.findViewById<TextView>(R.id.tv_title)
        val messageView = dialog.findViewById<TextView>(R.id.tv_message)
        val btnLeft = dialog.findViewById<Button>(R.id.btn_left)
        val btnRight = dialog.findViewById<Button>(R.id.btn_right)

        titleView.text = title
        messageView.text = message

        // Only the left button's visibility is set; the right button keeps whatever visibility the
        // layout gives it.
        if (leftBtn != null) {
            btnLeft.visibility = View.VISIBLE
            btnLeft.text = leftBtn
            btnLeft.setTextColor(ContextCompat.getColor(ctx, R.color.dialog_left_button))
            btnLeft.setOnClickListener { view ->
                onLeftButtonClick(dialog, leftBtnClickListener, view)
            }
        }

        if (rightBtn != null) {
            btnRight.text = rightBtn
            btnRight.setOnClickListener { view ->
                onRightButtonClick(dialog, rightBtnClickListener, view)
            }
        }

        WeakReference(dialog).get()?.show()
    }

    /**
     * Dismisses before the callback runs; onRightButtonClick uses the same order.
     */
    private fun onLeftButtonClick(dialog: Dialog, leftBtnClickListener: () -> Unit, view: View) {
        dialog.dismiss()
        leftBtnClickListener.invoke()
    }

    private fun onRightButtonClick(dialog: Dialog, rightBtnClickListener: () -> Unit, view: View) {
        dialog.dismiss()
        rightBtnClickListener.invoke()
    }

}
