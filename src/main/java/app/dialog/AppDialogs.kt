/*
 * Shows the app's dialogs on whichever activity LetsApplication currently holds: confirm and
 * permission alerts, server-sent API dialogs, image popups, a pay/QR expiry dialog, a loading
 * spinner and queued message dialogs. A few object fields (apiDialogRef, dialogRef, imageDialog,
 * apiDialogShowing) record what is on screen. isAnyDialogShowing reads them, so the show methods
 * that call it return early rather than stack a second dialog, and the click handlers clear the
 * matching field when they close one. API dialog buttons carry a URL that is routed as a retry, an
 * in-app api path sent through handleDeepLink to a use case call, a customer-service link, or an
 * external VIEW intent. DialogQueue shows the showMessageDialog dialogs one at a time, behind the
 * same showing check.
 */
package app.dialog

import analytics2.EventParams
import analytics2.EventTracker
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.PictureDrawable
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.apidialog.ApiResponseDialogFragment
import app.jaltabex.LoadingDialogManager
import app.log.Logger2
import app.logging.AppLogger
import pl.droidsonroids.gif.GifDrawable
import pl.droidsonroids.gif.GifImageView
import app.di.AppContainer
import app.pages.addTo
import io.reactivex.rxjava3.disposables.Disposable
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
import world.letsgo.booster.android.data.bean.ApiNotificationDialog
import world.letsgo.booster.android.data.bean.ApiResponseDialog
import world.letsgo.booster.android.pages.base.BaseSwipeBackActivity
import android.graphics.BitmapFactory
import app.util.FragmentHelper
import app.util.NotificationDialogs
import app.util.UiHelper
import java.lang.ref.WeakReference

object AppDialogs {

    /**
     * AlertDialog built by showConfirmDialog. It is held weakly so a dialog of a finished activity
     * is not kept alive. isAnyDialogShowing counts it only while it is showing, and the four
     * confirm click handlers set it back to null.
     */
    private var apiDialogRef: WeakReference<AlertDialog>? = null
    /**
     * Plain Dialog from showActionDialog or showExpireDialog. Both write this one field, so only
     * the most recent of those dialogs is tracked. The action and pay click handlers clear it.
     */
    private var dialogRef: WeakReference<Dialog>? = null
    /**
     * Image popup from either showImageDialog overload, held strongly. While it is non-null, both
     * overloads refuse to show another image even if this one is not showing. It is cleared by the
     * dismiss listeners and by the close and click handlers.
     */
    private var imageDialog: Dialog? = null
    /**
     * Spinner created only by showLoadingDialog. showLoadingStatic shows it again and the delayed
     * dismiss actions hide it. No code here sets it back to null, so the same Dialog object is
     * reused after each dismiss.
     */
    private var loadingDialog: Dialog? = null
    /**
     * Marks that an ApiResponseDialogFragment is up, because a fragment has no Dialog reference to
     * poll. It is set true just before the fragment is added and set false only from that
     * fragment's dismiss listener.
     */
    private var apiDialogShowing = false

    /**
     * Tip dialog asking for the QR-save permission. It goes through showConfirmDialog, so it is
     * skipped in the same cases. Each button dismisses the dialog, then runs its callback.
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
        // Both autoDismiss flags are false, so the builder's own click listeners stay in place and
        // each button closes the dialog before it runs confirmPermission or cancelPermission.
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
    /**
     * Same tip message, but the positive button is labelled for settings. It opens the system
     * settings instead of calling confirmPermission directly. Cancel behaves as in
     * showPermissionDialog.
     */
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
                // Two fallbacks in order: this app's details page first, then the general settings
                // screen. confirmPermission runs only when both startActivity calls throw.
                try {
                    val intent = Intent().apply {
                        // ACTION_APPLICATION_DETAILS_SETTINGS with a package URI opens the system
                        // details page of the package named in the URI, here this app's own
                        // package.
                        action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        // 添加 Package 標籤
                        data = Uri.fromParts("package", context.packageName, null)
                        addCategory(Intent.CATEGORY_DEFAULT)
                    }
                    // startActivity throws ActivityNotFoundException when nothing handles the
                    // intent, and the catch turns that into the general-settings attempt.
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
                    // This runs after whichever branch ran, including the one that invoked
                    // confirmPermission. It uses the context passed by the caller, which need not
                    // be the activity the dialog was built on.
                    context.finish()
                }
            },
            context.getString(R.string.dialog_cancel),
            false,
            cancelPermission
    )
}

    /**
     * Builds a non-cancelable AlertDialog on the current activity. Without the autoDismiss flags,
     * each button dismisses, runs its callback and clears apiDialogRef. With autoDismiss (or
     * autoDismissNeg) true, the button's view listener is replaced after show and that listener
     * never dismisses. The dialog then stays up after the callback until something else closes it.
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
        // is not a live BaseSwipeBackActivity. Neither callback runs in that
        // case.
        if (isAnyDialogShowing()) return
        val ctx = LetsApplication.instance.currentActivityRef?.get() ?: return
        if (ctx !is BaseSwipeBackActivity || !ctx.isAlive()) return
        val builder = AlertDialog.Builder(ctx)
        // Back and outside touches are ignored, so a button or the caller has to close the dialog.
        builder.setCancelable(false)
        builder.setTitle(title as CharSequence)
        builder.setMessage(message as CharSequence)
        if (positive != null) {
            // Default path: dismiss through the DialogInterface, run confirmPermission, then drop
            // apiDialogRef.
            builder.setPositiveButton(positive) { dialogInterface: DialogInterface, i: Int ->
                onPositiveDialogClick(confirmPermission, dialogInterface, i)
            }
            if (autoDismiss) {
                // A null listener replaces the lambda set just above. The real handler for this
                // case is attached to the button view after show.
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
        // The reference is stored before show so that isAnyDialogShowing and the getButton lookups
        // below can reach the new dialog.
        apiDialogRef = WeakReference(dialog)
        // On a finishing or destroyed activity the dialog is built and referenced but never shown.
        // AlertDialog creates its buttons only when shown, so the getButton lookups below then
        // find nothing.
        if (!ctx.isFinishing && !ctx.isDestroyed) {
            dialog.show()
        }
        if (positive != null && autoDismiss) {
            // Setting the button's own OnClickListener after show bypasses the AlertDialog's
            // dismiss-on-click. That is why, with autoDismiss, the click runs
            // onPositiveButtonClick and the dialog remains open.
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
            // Styling comes last because the buttons exist only after show.
            UiHelper.setButtonStyle(ctx, it)
        }
    }

    /**
     * Chooses the UI by button count. With no dialog body, or fewer than three buttons, an
     * ApiResponseDialogFragment is added. With three or more, showActionDialog gets the first
     * three buttons and ignores any others. Example: 2 buttons gives the fragment; 4 buttons gives
     * the action dialog with buttons 0, 1 and 2.
     */
    fun showApiErrorDialog(
        apiResponse: String?,
        response: ApiResponseDialog,
        retryMethod: (() -> Unit)? = null,
        fallbackMethod: (() -> Unit)? = null,
    ) {
        if (isAnyDialogShowing()) return
        val ctx = LetsApplication.instance.currentActivityRef?.get() ?: return
        if (ctx !is BaseSwipeBackActivity || !ctx.isAlive()) return

        val dialogBody = response.dialog
        // Becomes 0 when the body or its button list is null, so both cases take the fragment
        // branch.
        val buttonCount = dialogBody?.dialogButtons?.size ?: 0
        // Example: dialogBody present with exactly 3 buttons takes the else branch. The indexed
        // get(0..2) calls there are within range because of this check.
        if (dialogBody == null || buttonCount < 3) {
            val fragment = ApiResponseDialogFragment().newInstance(response, apiResponse)
            fragment.isCancelable = false
            // The wrappers let null callbacks reach the fragment's non-null listener slots.
            // Fallback maps to fallbackMethod and action to retryMethod, and a null lambda becomes
            // a no-op.
            fragment.setFallbackListener(NullableAction(fallbackMethod))
            fragment.setActionListener(NullableAction2(retryMethod))
            // This is the only place that clears apiDialogShowing for this path. Until the
            // fragment reports its dismissal, isAnyDialogShowing stays true.
            fragment.setDismissListener(object : ApiResponseDialogFragment.DismissListener {
                override fun onDismiss() {
                    apiDialogShowing = false
                }
            })
            trackDialogEvent(apiResponse, response.name, "show")
            // Set before the fragment is added, so a second call that arrives before the fragment
            // is on screen is already refused.
            apiDialogShowing = true
            FragmentHelper.addFragment(ctx as FragmentActivity, fragment, "ApiDialogFragment")
        } else {
            val title = response.name
            val describe = response.dialog?.dialogTitle
            val explanation = response.dialog?.dialogDesc
            // Each Triple is (button text, URL, button name). The text labels the button, the URL
            // decides what a click does, and the name becomes the tracked Action.
            val first = Triple(response.dialog?.dialogButtons?.get(0)?.btnText, response.dialog?.dialogButtons?.get(0)?.btnUrl, response.dialog?.dialogButtons?.get(0)?.btnName)
            val second = Triple(response.dialog?.dialogButtons?.get(1)?.btnText, response.dialog?.dialogButtons?.get(1)?.btnUrl, response.dialog?.dialogButtons?.get(1)?.btnName)
            val third = Triple(response.dialog?.dialogButtons?.get(2)?.btnText, response.dialog?.dialogButtons?.get(2)?.btnUrl, response.dialog?.dialogButtons?.get(2)?.btnName)
            // response.name becomes the title that is tracked with every click and show event.
            showActionDialog(ctx, apiResponse, title, describe, explanation, first, second, third, retryMethod, fallbackMethod)
        }
    }

    /**
     * Fills dialog_api_action. describe and explanation go to title and description by the rule
     * below. Each non-null Triple sets up its button, and a null Triple leaves that button as the
     * layout defines it. The dialog is stored in dialogRef, but it is shown and tracked only on a
     * live activity.
     */
    fun showActionDialog(
        ctx: Activity,
        apiResponse: String?,
        title: String?,
        describe: String?,
        explanation: String?,
        first: Triple<String?, String?, String?>?,
        second: Triple<String?, String?, String?>?,
        third: Triple<String?, String?, String?>?,
        retryMethod: (() -> Unit)?,
        fallbackMethod: (() -> Unit)?,
    ) {
        if (isAnyDialogShowing()) return
        // No current-activity lookup is made here. The caller's Activity is used directly, and it
        // is checked only for finishing or destroyed before show.
        val dialog = Dialog(ctx, R.style.DialogTheme)
        dialog.setContentView(R.layout.dialog_api_action)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        // The title is set only when there is also a non-empty explanation. Example: describe "A",
        // explanation "B" gives title "A" and description "B". describe "A" with an empty
        // explanation leaves the title as in the layout and puts "A" in the description.
        if (describe != null && !explanation.isNullOrEmpty()) {
            dialog.findViewById<TextView>(R.id.tv_api_title)!!.setText(describe)
        }
        // A null or empty explanation means describe, when present, is the body text. Otherwise
        // explanation is the body text.
        if (explanation == null || explanation.isEmpty()) {
            if (describe != null) {
                dialog.findViewById<TextView>(R.id.tv_api_desc)!!.setText(describe)
            }
        } else {
            dialog.findViewById<TextView>(R.id.tv_api_desc)!!.setText(explanation)
        }
        if (first != null) {
            val button = dialog.findViewById<Button>(R.id.btn_api_first)!!
            button.setText(first.first)
            // Each button has its own handler. All three follow the same decision order;
            // onThirdActionClick takes retryMethod, ctx and fallbackMethod in a different argument
            // order.
            button.setOnClickListener { view: View ->
                onFirstActionClick(apiResponse, title, first, dialog, fallbackMethod, retryMethod, ctx, view)
            }
        }
        if (second != null) {
            val button = dialog.findViewById<Button>(R.id.btn_api_second)!!
            button.setText(second.first)
            button.setOnClickListener { view: View ->
                onSecondActionClick(apiResponse, title, second, dialog, fallbackMethod, retryMethod, ctx, view)
            }
        }
        if (third != null) {
            val button = dialog.findViewById<Button>(R.id.btn_api_third)!!
            button.setText(third.first)
            button.setOnClickListener { view: View ->
                onThirdActionClick(apiResponse, title, third, dialog, retryMethod, ctx, fallbackMethod, view)
            }
        }
        // Stored even when the dialog is not shown below. isAnyDialogShowing ignores it in that
        // case because it checks isShowing.
        AppDialogs.dialogRef = WeakReference(dialog)
        if (!ctx.isFinishing && !ctx.isDestroyed) {
            // The show event is recorded only when the dialog is actually shown.
            trackDialogEvent(apiResponse, title, "show")
            dialog.show()
        }
    }
    /**
     * Builder-listener path for the positive button: dismiss, then the callback, then apiDialogRef
     * is cleared.
     */
    private fun onPositiveDialogClick(
        confirmPermission: () -> Unit,
        dialogInterface: DialogInterface?,
        i: Int,
    ) {
        dialogInterface?.dismiss()
        confirmPermission.invoke()
        apiDialogRef = null
    }

    /**
     * Same order as onPositiveDialogClick, for the negative button and cancelPermission.
     */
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
     * View-listener path used when autoDismiss is set. There is no dismiss, so the dialog stays on
     * screen after confirmPermission runs.
     */
    private fun onPositiveButtonClick(
        confirmPermission: () -> Unit,
        view: View,
    ) {
        confirmPermission.invoke()
        apiDialogRef = null
    }

    /**
     * Negative counterpart of onPositiveButtonClick. The dialog is not dismissed here either.
     */
    private fun onNegativeButtonClick(
        cancelPermission: () -> Unit,
        view: View,
    ) {
        cancelPermission.invoke()
        apiDialogRef = null
    }

    /**
     * Every click is tracked first, with the button name as Action. The URL then picks the path:
     * none closes the dialog, a retry link calls retryMethod, an api link goes to handleDeepLink,
     * and any other link goes to the customer-service or external-intent branch. After any of
     * these, the dialog is dismissed and dialogRef cleared.
     */
    private fun onFirstActionClick(
        apiResponse: String?,
        title: String?,
        first: Triple<String?, String?, String?>,
        dialog: Dialog,
        fallbackMethod: (() -> Unit)?,
        retryMethod: (() -> Unit)?,
        ctx: Activity,
        view: View,
    ) {
        trackDialogEvent(apiResponse, title, first.third)
        // isNullOrEmpty already rules out null, so the null check below always passes on this
        // branch.
        if (first.second.isNullOrEmpty()) {
            dialog.dismiss()
            AppDialogs.dialogRef = null
        } else {
            val url = first.second
            if (url != null) {
                // This is checked before isApiUri because a retry link has the same scheme and
                // host and would otherwise match the api branch. Example: host api with query
                // "action=retry" gives retry. The match is case-insensitive and accepts "retry"
                // anywhere in the query.
                if (isRetryUri(Uri.parse(url))) {
                    retryMethod?.invoke()
                } else {
                    if (isApiUri(Uri.parse(url))) {
                        // handleDeepLink routes on the path alone. A path it does not list does
                        // nothing, but the dialog is still dismissed below.
                        handleDeepLink(Uri.parse(url))
                    } else if (url.length > 0) {
                        val uri = Uri.parse(url)
                        // The callback runs only when an external activity took the link
                        var shouldClose = true
                        // While LetsApplication.instance.gid is 0, links whose scheme starts with
                        // the app's own scheme are dropped without fallback. The prefix test is
                        // case-sensitive, while the customer-service test below ignores case.
                        if ((LetsApplication.instance.gid == 0L) && uri.scheme?.startsWith("letsvpn2") == true) {
                            shouldClose = false
                        } else {
                            // Host cs opens customer service with the optional message query
                            // parameter (null when absent). fallbackMethod is not called in that
                            // case.
                            if ((uri.scheme?.equals("letsvpn2", true) == true) && (uri.host?.equals("cs", true) == true)) {
                                val message = uri.getQueryParameter("message")
                                NotificationDialogs.openCustomerService(ctx, message)
                                shouldClose = false
                            } else {
                                val intent = Intent("android.intent.action.VIEW", uri)
                                // resolveActivity returns null when no activity accepts the VIEW
                                // intent. In that case nothing is launched and fallbackMethod is
                                // not called.
                                val activities = intent.resolveActivity(ctx.packageManager)
                                if (null != activities) {
                                    try {
                                        ctx.startActivity(intent)
                                    } catch (e: Exception) {
                                    }
                                    // Set after the try block, so fallbackMethod also runs when
                                    // startActivity threw and the exception was swallowed.
                                    shouldClose = true
                                } else {
                                    shouldClose = false
                                }
                            }
                        }
                        if (shouldClose) {
                            // fallbackMethod runs while the dialog is still showing. The dismiss
                            // follows.
                            fallbackMethod?.invoke()
                        }
                    }
                }
                // Reached for retry, api and link clicks alike. The only other path out closes the
                // dialog in its own branch above.
                dialog.dismiss()
                AppDialogs.dialogRef = null
            }
        }
    }

    /**
     * Same decision order and outcomes as onFirstActionClick, applied to the second button's
     * Triple.
     */
    private fun onSecondActionClick(
        apiResponse: String?,
        title: String?,
        second: Triple<String?, String?, String?>,
        dialog: Dialog,
        fallbackMethod: (() -> Unit)?,
        retryMethod: (() -> Unit)?,
        ctx: Activity,
        view: View,
    ) {
        trackDialogEvent(apiResponse, title, second.third)
        // No URL means the button only closes the dialog, after the click has been tracked.
        if (second.second.isNullOrEmpty()) {
            dialog.dismiss()
            AppDialogs.dialogRef = null
        } else {
            val url = second.second
            if (url != null) {
                if (isRetryUri(Uri.parse(url))) {
                    retryMethod?.invoke()
                } else {
                    if (isApiUri(Uri.parse(url))) {
                        handleDeepLink(Uri.parse(url))
                    } else if (url.length > 0) {
                        val uri = Uri.parse(url)
                        var shouldClose = true
                        // Same gid and app-scheme guard as for the first button. A match closes
                        // the dialog without calling fallbackMethod.
                        if ((LetsApplication.instance.gid == 0L) && uri.scheme?.startsWith("letsvpn2") == true) {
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
    }
    /**
     * Third-button version of the same routing. It uses an early return for the no-URL case and
     * computes shouldClose as an expression. Note the parameter order: retryMethod, ctx,
     * fallbackMethod.
     */
    private fun onThirdActionClick(
        apiResponse: String?,
        title: String?,
        third: Triple<String?, String?, String?>,
        dialog: Dialog,
        retryMethod: (() -> Unit)?,
        ctx: Activity,
        fallbackMethod: (() -> Unit)?,
        view: View,
    ) {
        trackDialogEvent(apiResponse, title, third.third)
        // Close-only path when the URL is null or empty. The click has already been tracked above.
        if (third.second.isNullOrEmpty()) {
            dialog.dismiss()
            AppDialogs.dialogRef = null
            return
        }
        val url = third.second
        if (url != null) {
            if (isRetryUri(Uri.parse(url))) {
                retryMethod?.invoke()
            } else {
                if (isApiUri(Uri.parse(url))) {
                    handleDeepLink(Uri.parse(url))
                } else if (url.isNotEmpty()) {
                    val uri = Uri.parse(url)
                    // Evaluates to true only on the external-intent branch with a resolved
                    // activity, which is the only case where fallbackMethod runs.
                    val shouldClose = if ((LetsApplication.instance.gid == 0L) && (uri.scheme?.startsWith("letsvpn2") == true)) {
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
    /**
     * Decodes imgData as a GIF when jpeg is false and as a bitmap when it is true. The image width
     * is set to 65% of the screen, and the height keeps the image's aspect ratio. If the bitmap
     * does not decode, the method returns without showing anything or calling any callback. The
     * dialog becomes the imageDialog field only after it is shown.
     */
    fun showImageDialog(
        ctx: Context,
        imgKey: String,
        jpeg: Boolean,
        imgData: ByteArray,
        imgClickOption: () -> Unit,
        imgCloseOption: () -> Unit,
        dialogDismissListener: () -> Unit
    ) {
        // Two guards: an image dialog already held (showing or not), or any tracked dialog
        // showing.
        if(imageDialog != null) return
        if(isAnyDialogShowing()) return
        // This local shadows the field of the same name. The field is assigned only after show at
        // the end of the method.
        val imageDialog = Dialog(ctx,R.style.DialogTheme)
        imageDialog.setContentView(R.layout.dialog_image)
        imageDialog.setCancelable(false)
        imageDialog.setCanceledOnTouchOutside(false)
        val view = imageDialog.findViewById<ImageView>(R.id.iv_close)!!
        val img = imageDialog.findViewById<GifImageView>(R.id.iv_image)!!
        view.setOnClickListener{ view: View -> onImageCloseClick(imgKey, imgCloseOption, imageDialog, view) }
        val layoutParams = img.layoutParams as ConstraintLayout.LayoutParams
        // For the GIF path, GifDrawable decodes the bytes directly, and its intrinsic size drives
        // the height.
        if (!jpeg) {
            var gif: GifDrawable = GifDrawable(imgData)
            // The math is on ints, so the division truncates. Example: a 1080 px screen gives 1080
            // * 65 / 100 = 702.
            layoutParams.width = (UiHelper.getScreenWidth(ctx) * 65 / 100)
            layoutParams.height =
                (layoutParams.width.toDouble() / gif.getIntrinsicWidth() * gif.getIntrinsicHeight()).toInt()
            img.setImageDrawable(gif)
        }
        else {
            val image: Bitmap? = BitmapFactory.decodeByteArray(imgData, 0, imgData.size)
            // When BitmapFactory cannot decode the bytes it returns null. The method then leaves
            // here, the built dialog is never shown and the imageDialog field stays null.
            if (image == null) return
            layoutParams.width = (UiHelper.getScreenWidth(ctx) * 65 / 100)
            // Example: width 702 and a 600 x 900 bitmap gives 702.0 / 600 * 900 = 1053.
            layoutParams.height = (layoutParams.width.toDouble() / image.getWidth() * image.getHeight()).toInt()
            img.setImageBitmap(image)
        }
        img.setLayoutParams(layoutParams)
        img.setOnClickListener({ view: View -> onImageClick(imageDialog, imgClickOption, imgKey, view) })
        // Every way the dialog closes (close button, image tap) dismisses it, so this listener
        // clears the field and runs dialogDismissListener in each case.
        imageDialog.setOnDismissListener({ dialogInterface: DialogInterface -> onImageDismiss(dialogDismissListener, dialogInterface) })
        // Image dialogs are tracked under a fixed API path, with imgKey as the Dialog value.
        trackDialogEvent("/app30/app/dialog", imgKey, "show")
        imageDialog.show()
        // Assigned after show. Until then, only isAnyDialogShowing could block a concurrent call.
        AppDialogs.imageDialog = imageDialog
    }

    /**
     * Pay/QR expiry dialog on the current activity, refused when another tracked dialog is up. The
     * save button is hidden when genAndPayLabel is true. Both buttons run their callback, then
     * dismiss and clear dialogRef.
     */
    fun showExpireDialog(
        formattedDate: String,
        genAndPayLabel: Boolean,
        saveQr: () -> Unit,
        confirmPay: () -> Unit
    ) {
        if (isAnyDialogShowing()) return
        val ctx = LetsApplication.instance.currentActivityRef?.get() ?: return
        if (ctx !is BaseSwipeBackActivity || !ctx.isAlive()) return
        val dialog = Dialog(ctx, R.style.DialogTheme)
        dialog.setContentView(R.layout.dialog_pay_qr)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.findViewById<TextView>(R.id.tv_expire_date)!!.text = formattedDate
        val saveQrButton = dialog.findViewById<Button>(R.id.btn_save_qr)!!
        // GONE removes the button from layout entirely, rather than leaving an empty gap as
        // INVISIBLE would.
        saveQrButton.visibility = if (genAndPayLabel) View.GONE else View.VISIBLE
        saveQrButton.setOnClickListener { view ->
            onSaveQrClick(saveQr, dialog, view)
        }
        dialog.findViewById<Button>(R.id.btn_confirm_pay)!!.setOnClickListener { view ->
            onConfirmPayClick(confirmPay, dialog, view)
        }
        // This shares dialogRef with showActionDialog, so whichever of the two was stored last is
        // the one isAnyDialogShowing sees.
        dialogRef = WeakReference(dialog)
        if (!ctx.isFinishing && !ctx.isDestroyed) {
            dialog.show()
        }
    }
    /**
     * The callback runs before the dismiss, so saveQr still sees this dialog as showing.
     */
    private fun onSaveQrClick(saveQr: () -> Unit, dialog: Dialog, view: View) {
        saveQr.invoke()
        dialog.dismiss()
        dialogRef = null
    }
    /**
     * Same order as onSaveQrClick: confirmPay runs first, then the dialog closes and its reference
     * is dropped.
     */
    private fun onConfirmPayClick(confirmPay: () -> Unit, dialog: Dialog, view: View) {
        confirmPay.invoke()
        dialog.dismiss()
        dialogRef = null
    }
    /**
     * Dismisses and clears the field before running imgClickOption, then records a click event.
     * The dismiss also triggers onImageDismiss through the listener.
     */
    private fun onImageClick(
        imageDialog: Dialog,
        imgClickOption: () -> Unit,
        imgKey: String,
        view: View
    ) {
        imageDialog.dismiss()
        AppDialogs.imageDialog = null
        imgClickOption.invoke()
        trackDialogEvent("/app30/app/dialog", imgKey, "click")
    }

    /**
     * Every close path of the byte-array image dialog ends here, so dialogDismissListener runs
     * once per dialog.
     */
    private fun onImageDismiss(dialogDismissListener: () -> Unit, dialogInterface: DialogInterface?) {
        imageDialog = null
        dialogDismissListener.invoke()
    }

    /**
     * Tracks the close first, runs imgCloseOption while the dialog is still up, then dismisses it.
     */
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
     * True when any of four sources is up: the confirm AlertDialog, the action or pay Dialog, the
     * image Dialog, or a fragment flagged through apiDialogShowing. The first three count only
     * while isShowing, so a held but hidden dialog does not block callers.
     */
    fun isAnyDialogShowing(): Boolean {
        val alertDialog = apiDialogRef?.get()
        val dialog = alertDialog?.isShowing == true
        val dialogRef2 = dialogRef?.get()
        val showing2 = dialogRef2?.isShowing == true
        // The fragment flag is folded in here, so the API fragment blocks other dialogs for as
        // long as it is flagged.
        val imgDialog = imageDialog?.isShowing == true || apiDialogShowing
        return dialog || showing2 || imgDialog
    }
    /**
     * Routes on uri.path only; the callers have already matched scheme and host. Each branch needs
     * a live-reference BaseSwipeBackActivity, calls one service, and ties the subscription to the
     * activity's disposables. Most branches re-show loadingDialog on each result, dismiss it after
     * a delay, and hand errors to onDealError. Example: a path of "/app/upgrade" runs the update
     * check.
     */
    fun handleDeepLink(uri: Uri) {
        // A null or empty path returns here. An unlisted path falls to the else branch and also
        // does nothing.
        if(uri.path.isNullOrEmpty()) return
        when (uri.path) {
            "/services" -> {
                val ctx = LetsApplication.instance.currentActivityRef?.get() as? BaseSwipeBackActivity ?: return
                // doOnNext re-shows the spinner before the subscriber schedules its dismissal.
                // showLoadingStatic does nothing if showLoadingDialog has never created one.
                AppContainer.getInstance().levelService.fetchServiceData(PayPerServiceUseCase.ServiceRequestValues("ApiDialog", true))
                    .compose(LoadingDialogManager.IoScheduler.transformer())
                    .doOnNext(DismissOnRetryResult)
                    .subscribe(
                        ShowDialogAfterDelayThree(ctx),
                        ShowServicesErrorHandler(ctx)
                    )
                    .addTo(ctx.disposables)
                return
            }
            "/app/upgrade" -> {
                val ctx = LetsApplication.instance.currentActivityRef?.get() as? BaseSwipeBackActivity ?: return
                // The upgrade branch has no spinner step. UpdateCheckCallback shows a prompt only
                // when the response carries update info.
                AppContainer.getInstance().rechargeService.execute(UpdateCheckUseCase.UpdateRequestValues())
                    .compose(LoadingDialogManager.IoScheduler.transformer())
                    .subscribe(
                        UpdateCheckCallback(ctx),
                        UpgradeErrorHandler(ctx)
                    )
                    .addTo(ctx.disposables)
                return
            }
            "/services/redirection" -> {

                val ctx = LetsApplication.instance.currentActivityRef?.get() as? BaseSwipeBackActivity ?: return
                // No scheduler transformer and no spinner step. The subscription is wrapped in
                // Disposable.fromAction, so disposing the activity's container disposes this
                // request.
                AppContainer.getInstance().inviteService.execute(HomePurchaseUseCase.HomeRequestValues("ApiDialog", System.currentTimeMillis()))
                    .subscribe(
                        RedirectHandler(ctx),
                        ShowRedirectErrorHandler(ctx)
                    )
                    .let { request -> Disposable.fromAction(request::dispose) }
                    .addTo(ctx.disposables)
                return
            }
            "/app/notice" -> {
                val ctx = LetsApplication.instance.currentActivityRef?.get() as? BaseSwipeBackActivity ?: return
                // Same spinner pattern as /services, with the notice use case and its own
                // handlers.
                AppContainer.getInstance().reportService.execute(NotifyUseCase.NotifyRequestValues(true))
                    .compose(LoadingDialogManager.IoScheduler.transformer())
                    .doOnNext(DismissOnCancelResult)
                    .subscribe(
                        ShowDialogAfterDelayTwo(ctx),
                        ShowNoticeErrorHandler(ctx)
                    )
                    .addTo(ctx.disposables)
                return
            }
            "/device/promotion" -> {
                val ctx = LetsApplication.instance.currentActivityRef?.get() as? BaseSwipeBackActivity ?: return
                // The promotion path uses the referrers use case. ConfirmResultHandler4 shows the
                // spinner and DelayedDismissHandler4 hides it.
                AppContainer.getInstance().loginService.execute(ReferrersLoadUseCase.ReferrersRequestValues(true))
                    .compose(LoadingDialogManager.IoScheduler.transformer())
                    .doOnNext(ConfirmResultHandler4)
                    .subscribe(
                        DelayedDismissHandler4(ctx),
                        PromotionErrorHandler(ctx)
                    )
                    .addTo(ctx.disposables)
                return
            }
            "/app/ranking" -> {
                val ctx = LetsApplication.instance.currentActivityRef?.get() as? BaseSwipeBackActivity ?: return
                AppContainer.getInstance().shopService.execute(PlayerInfoUseCase.RequestValues(true))
                    .compose(LoadingDialogManager.IoScheduler.transformer())
                    .doOnNext(ConfirmResultHandler)
                    .subscribe(
                        DelayedDismissHandler(ctx),
                        RankingErrorHandler(ctx)
                    )
                    .addTo(ctx.disposables)
                return
            }
            "/user" -> {
                val ctx = LetsApplication.instance.currentActivityRef?.get() as? BaseSwipeBackActivity ?: return
                AppContainer.getInstance().paymentService.execute(DevicesInfoUseCase.RequestValues(true))
                    .compose(LoadingDialogManager.IoScheduler.transformer())
                    .doOnNext(ConfirmResultHandler3)
                    .subscribe(
                        DelayedDismissHandler3(ctx),
                        UserErrorHandler(ctx)
                    )
                    .addTo(ctx.disposables)
                return
            }
            "/users/ensure-trial" -> {
                val ctx = LetsApplication.instance.currentActivityRef?.get() as? BaseSwipeBackActivity ?: return
                // Like the redirection branch, there is no transformer or spinner.
                // EnsureTrialHandler shows an API dialog only when the response carries one.
                AppContainer.getInstance().couponService.execute(AccountUseCase.AccountRequest())
                    .subscribe(
                        EnsureTrialHandler,
                        EnsureTrialErrorHandler(ctx)
                    )
                    .let { request -> Disposable.fromAction(request::dispose) }
                    .addTo(ctx.disposables)
                return
            }
            "/nodes" -> {
                val ctx = LetsApplication.instance.currentActivityRef?.get() as? BaseSwipeBackActivity ?: return
                // Line list request, with the spinner shown by LineResultHandler and hidden by
                // ShowDialogAfterDelayOne.
                AppContainer.getInstance().storeService.execute(LineUseCase.RequestValues(true))
                    .compose(LoadingDialogManager.IoScheduler.transformer())
                    .doOnNext(LineResultHandler)
                    .subscribe(
                        ShowDialogAfterDelayOne(ctx),
                        ShowNodesErrorHandler(ctx)
                    )
                    .addTo(ctx.disposables)
                return
            }
            "/device" -> {
                val ctx = LetsApplication.instance.currentActivityRef?.get() as? BaseSwipeBackActivity ?: return
                // Device path, with the QR image use case and the spinner handlers numbered 2.
                AppContainer.getInstance().notificationService.execute(QrImageLoadUseCase.QrRequestValues(true))
                    .compose(LoadingDialogManager.IoScheduler.transformer())
                    .doOnNext(ConfirmResultHandler2)
                    .subscribe(
                        DelayedDismissHandler2(ctx),
                        DeviceErrorHandler(ctx)
                    )
                    .addTo(ctx.disposables)
                return
            }
            else -> return
        }
    }
    /**
     * Scheme and host are compared ignoring case. A URI with a null scheme or host gives false. On
     * a match the path is logged. The error-handler link actions call this only for that log, and
     * they drop the result.
     */
    fun isApiUri(uri: Uri): Boolean {
        if (uri.scheme.equals("letsvpn2", true) && uri.host.equals("api", true)) {
            val message = AppLogger.formatGeneralOperate("Uri Path: ${uri.path}")
            Logger2.log(message)
            return true
        }
        return false
    }

    /**
     * Needs the same scheme and host as isApiUri plus a query containing "retry" in any case.
     * Example: "a=Retry" matches, and so does "noretry=1". No log is written.
     */
    fun isRetryUri(uri: Uri): Boolean {
        return uri.scheme.equals("letsvpn2", true) && uri.host.equals("api", true) && uri.query?.contains("retry", true) == true
    }
    /**
     * A null argument is left out of the params instead of being stored as null. Every call is
     * sent as an "API_Dialog" event.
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
        EventTracker.trackEvent(params, 3, "API_Dialog")
    }
    /**
     * There is no isAnyDialogShowing check, so the spinner can appear over other dialogs. It does
     * not count toward that check either.
     */
    fun showLoadingDialog() {
        val ctx = LetsApplication.instance.currentActivityRef?.get() ?: return
        if (ctx !is BaseSwipeBackActivity || !ctx.isAlive()) return
        val loadingRef = LoadingDialogManager.loadingDialogRef()
        val shownDialog = loadingRef?.get()
        // Shows a new dialog only when the LoadingDialogManager reference is missing, cleared or not
        // showing. The dialog created here is kept in loadingDialog.
        if (loadingRef == null || shownDialog == null || !shownDialog.isShowing) {
            val dialog = Dialog(ctx)
            // FEATURE_NO_TITLE has to be requested before setContentView.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.dialog_loading)
            dialog.setCancelable(false)
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // A transparent window background with a light dim, so only the layout's spinner
            // content is drawn over the screen.
            dialog.window?.setDimAmount(0.1f)
            // Any earlier spinner is dismissed before the field is replaced, so at most one
            // spinner stays referenced.
            AppDialogs.loadingDialog?.dismiss()
            AppDialogs.loadingDialog = dialog
            dialog.show()
        }
    }

    /**
     * Custom two-button dialog on the current activity. It is not stored in any field and does not
     * check isAnyDialogShowing, so it can appear over tracked dialogs and never blocks them. Each
     * click dismisses, then runs its listener.
     */
    fun showTwoButtonDialog(
        title: String,
        message: String,
        leftBtn: String?,
        leftBtnClickListener: () -> Unit,
        rightBtn: String?,
        rightBtnClickListener: () -> Unit
    ) {
        val ctx = LetsApplication.instance.currentActivityRef?.get() ?: return
        if (ctx !is BaseSwipeBackActivity || !ctx.isAlive()) return

        val dialog = Dialog(ctx).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_two_button)
            setCancelable(false)
            setCanceledOnTouchOutside(false)
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }

        val titleView = dialog.findViewById<TextView>(R.id.tv_title)!!
        val messageView = dialog.findViewById<TextView>(R.id.tv_message)!!
        val btnLeft = dialog.findViewById<Button>(R.id.btn_left)!!
        val btnRight = dialog.findViewById<Button>(R.id.btn_right)!!

        titleView.text = title
        messageView.text = message

        // The left button is made visible only when it has a label. With a null label it keeps the
        // layout's default visibility and has no click handler.
        if (leftBtn != null) {
            btnLeft.visibility = View.VISIBLE
            btnLeft.text = leftBtn
            btnLeft.setTextColor(ContextCompat.getColor(ctx, R.color.dialog_left_button))
            btnLeft.setOnClickListener { view ->
                onLeftButtonClick(dialog, leftBtnClickListener, view)
            }
        }

        // The right button's visibility is never changed. A null label leaves the layout's text
        // and no handler.
        if (rightBtn != null) {
            btnRight.text = rightBtn
            btnRight.setOnClickListener { view ->
                onRightButtonClick(dialog, rightBtnClickListener, view)
            }
        }

        // The local variable still holds the dialog strongly, so get() always returns it and this
        // amounts to dialog.show().
        WeakReference(dialog).get()?.show()
    }

    /**
     * Dismiss comes first, so the listener runs with the dialog already closing.
     */
    private fun onLeftButtonClick(dialog: Dialog, leftBtnClickListener: () -> Unit, view: View) {
        dialog.dismiss()
        leftBtnClickListener.invoke()
    }

    private fun onRightButtonClick(dialog: Dialog, rightBtnClickListener: () -> Unit, view: View) {
        dialog.dismiss()
        rightBtnClickListener.invoke()
    }


    /**
     * Passes the error to the activity's onDealError with a link action. That action only logs the
     * ensure-trial API path through isApiUri.
     */
    private class EnsureTrialErrorHandler(private val activity: BaseSwipeBackActivity) : (Throwable) -> Unit {
        override fun invoke(e: Throwable) {
            activity.onDealError(e, true, EnsureTrialLinkAction)
        }

        /**
         * Nested singleton that the error handler hands to onDealError. Its body only builds the
         * URI and logs it.
         */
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

    /**
     * Same shape as EnsureTrialErrorHandler, for the promotion request.
     */
    private class PromotionErrorHandler(private val activity: BaseSwipeBackActivity) : (Throwable) -> Unit {
        override fun invoke(e: Throwable) {
            activity.onDealError(e, true, PromotionLinkAction)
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

    /**
     * Same shape, for the ranking request.
     */
    private class RankingErrorHandler(private val activity: BaseSwipeBackActivity) : (Throwable) -> Unit {
        override fun invoke(e: Throwable) {
            activity.onDealError(e, true, RankingLinkAction)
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
     * Adapts a nullable lambda to the fragment's FallbackListener. A null lambda makes onFallback
     * do nothing.
     */
    private class NullableAction(private val actionRef: (() -> Unit)?) : ApiResponseDialogFragment.FallbackListener {
        override fun onFallback() {
            if (actionRef != null) {
                actionRef.invoke()
            }
        }
    }

    /**
     * ActionListener counterpart of NullableAction, used for the retry callback.
     */
    private class NullableAction2(private val actionRef: (() -> Unit)?) : ApiResponseDialogFragment.ActionListener {
        override fun onAction() {
            if (actionRef != null) {
                actionRef.invoke()
            }
        }
    }

    /**
     * Invoking it runs the wrapped action with nothing added.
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
     * Hides loadingDialog when the fragment reports a dismiss. The field keeps its reference, so
     * the spinner can be shown again.
     */
    private class LoadingDismissListener : ApiResponseDialogFragment.DismissListener {
        override fun onDismiss() {
            loadingDialog?.dismiss()
        }
    }

    /**
     * Error handler for the upgrade check. Its link action logs the upgrade API path.
     */
    private class UpgradeErrorHandler(private val activity: BaseSwipeBackActivity) : (Throwable) -> Unit {
        override fun invoke(e: Throwable) {
            activity.onDealError(e, true, UpgradeLinkAction)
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

    /**
     * Same shape, for the device request.
     */
    private class DeviceErrorHandler(private val activity: BaseSwipeBackActivity) : (Throwable) -> Unit {
        override fun invoke(e: Throwable) {
            activity.onDealError(e, true, DeviceLinkAction)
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

    /**
     * Same shape, for the user request.
     */
    private class UserErrorHandler(private val activity: BaseSwipeBackActivity) : (Throwable) -> Unit {
        override fun invoke(e: Throwable) {
            activity.onDealError(e, true, UserLinkAction)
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
        override fun invoke() {
            action.invoke()
            try {
                val intent = Intent().apply {
                    action = android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    // The package URI is built from the application's package name rather than
                    // from the passed context.
                    data = Uri.parse("package:" + LetsApplication.instance.packageName)
                }
                // Launches only if some activity resolves the intent. Any exception from
                // startActivity is swallowed.
                if (intent.resolveActivity(LetsApplication.instance.packageManager) != null) {
                    context.startActivity(intent)
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Success handler for ensure-trial. It shows the response's dialog only when one is present.
     */
    private object EnsureTrialHandler : (AccountUseCase.AccountResponse) -> Unit {
        override fun invoke(response: AccountUseCase.AccountResponse) {
            handleEnsureTrial(response)
        }

        private fun handleEnsureTrial(response: AccountUseCase.AccountResponse) {
            val responseDialog = response.responseDialog
            if (responseDialog != null) {
                // The template string is passed unformatted as the tracked API name.
                // EnsureTrialLinkAction becomes the retry callback, so a retry button only logs
                // the ensure-trial path.
                showApiErrorDialog("app30/users/%s/ensure-trial", responseDialog, EnsureTrialLinkAction)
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

    /**
     * Shows the activity's update prompt when the response carries update info, with two no-op
     * actions as its callbacks.
     */
    private class UpdateCheckCallback(private val activity: BaseSwipeBackActivity) : (UpdateCheckUseCase.UpdateResponse) -> Unit {
        override fun invoke(response: UpdateCheckUseCase.UpdateResponse) {
            handleUpdateCheck(response)
        }

        private fun handleUpdateCheck(response: UpdateCheckUseCase.UpdateResponse) {
            val updateInfo = response.updateInfo
            if (updateInfo != null) {
                // Both callbacks passed to the prompt do nothing, so it adds no behaviour of its
                // own after a choice.
                activity.showUpdatePrompt(updateInfo, NoOpAction(), NoOpAction2())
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
     * Each result of the ranking request re-shows the existing spinner.
     */
    private object ConfirmResultHandler : (PlayerInfoUseCase.ResponseValue?) -> Unit {
        override fun invoke(t: PlayerInfoUseCase.ResponseValue?) {
            showLoadingStatic()
        }
    }

    private object ConfirmResultHandler2 : (QrImageLoadUseCase.QrResponseValue?) -> Unit {
        override fun invoke(t: QrImageLoadUseCase.QrResponseValue?) {
            showLoadingStatic()
        }
    }

    private object ConfirmResultHandler3 : (DevicesInfoUseCase.ResponseValue?) -> Unit {
        override fun invoke(t: DevicesInfoUseCase.ResponseValue?) {
            showLoadingStatic()
        }
    }

    private object ConfirmResultHandler4 : (ReferrersLoadUseCase.ReferrersResponseValue?) -> Unit {
        override fun invoke(t: ReferrersLoadUseCase.ReferrersResponseValue?) {
            showLoadingStatic()
        }
    }

    /**
     * Schedules the spinner to be hidden through activity.runDelayed with a delay of 500, after
     * each ranking result.
     */
    private class DelayedDismissHandler(private val activity: BaseSwipeBackActivity) : (PlayerInfoUseCase.ResponseValue?) -> Unit {
        override fun invoke(t: PlayerInfoUseCase.ResponseValue?) {
            activity.runDelayed(500, DismissDialogAction())
        }

        private class DismissDialogAction : () -> Unit {
            override fun invoke() {
                // The field is read when the delayed action runs, not when it was scheduled, so it
                // hides whichever spinner is current then.
                val dialog = loadingDialog
                dialog?.dismiss()
            }
        }
    }

    /**
     * QR result variant of the delayed spinner dismissal.
     */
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

    /**
     * Devices result variant of the delayed spinner dismissal.
     */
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

    /**
     * Referrers result variant of the delayed spinner dismissal.
     */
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


    /**
     * Shows the stored spinner again after an earlier dismiss. It does nothing until
     * showLoadingDialog has created one.
     */
    private fun showLoadingStatic() {
        loadingDialog?.show()
    }


    /**
     * doOnNext step of the /nodes request: re-shows the spinner for each emitted line result.
     */
    object LineResultHandler : (LineUseCase.ResponseValue) -> Unit {
        override fun invoke(b: LineUseCase.ResponseValue) {
            showLoadingStatic()
        }
    }

    /**
     * Hides the spinner through activity.runDelayed with a delay of 500 after each line result.
     */
    class ShowDialogAfterDelayOne(private val activity: BaseSwipeBackActivity) : (LineUseCase.ResponseValue) -> Unit {
        override fun invoke(b: LineUseCase.ResponseValue) {
            activity.runDelayed(500L, DismissDialogActionOne)
        }

        object DismissDialogActionOne : () -> Unit {
            override fun invoke() {
                AppDialogs.loadingDialog?.dismiss()
            }
        }
    }

    /**
     * Passes the error to onDealError with an action that logs the nodes path.
     */
    class ShowNodesErrorHandler(private val activity: BaseSwipeBackActivity) : (Throwable) -> Unit {
        override fun invoke(err: Throwable) {
            activity.onDealError(err, true, OpenNodesUriAction)
        }

        object OpenNodesUriAction : () -> Unit {
            override fun invoke() {
                AppDialogs.isApiUri(Uri.parse("letsvpn2://api/nodes"))
            }
        }
    }

    /**
     * doOnNext step for /app/notice. It re-shows the spinner despite its name.
     */
    object DismissOnCancelResult : (NotifyUseCase.ResponseValue) -> Unit {
        override fun invoke(b: NotifyUseCase.ResponseValue) {
            showLoadingStatic()
        }
    }

    /**
     * Hides the spinner after a delay of 500 once a notice result arrives.
     */
    class ShowDialogAfterDelayTwo(private val activity: BaseSwipeBackActivity) : (NotifyUseCase.ResponseValue) -> Unit {
        override fun invoke(b: NotifyUseCase.ResponseValue) {
            activity.runDelayed(500L, DismissDialogActionTwo)
        }

        object DismissDialogActionTwo : () -> Unit {
            override fun invoke() {
                AppDialogs.loadingDialog?.dismiss()
            }
        }
    }

    /**
     * Passes the notice error to onDealError with an action that logs the notice path.
     */
    class ShowNoticeErrorHandler(private val activity: BaseSwipeBackActivity) : (Throwable) -> Unit {
        override fun invoke(err: Throwable) {
            activity.onDealError(err, true, OpenNoticeUriAction)
        }

        object OpenNoticeUriAction : () -> Unit {
            override fun invoke() {
                AppDialogs.isApiUri(Uri.parse("letsvpn2://api/app/notice"))
            }
        }
    }

    /**
     * doOnNext step for /services. Despite its name, it re-shows the spinner.
     */
    object DismissOnRetryResult : (PayPerServiceUseCase.ServiceResponse) -> Unit {
        override fun invoke(b: PayPerServiceUseCase.ServiceResponse) {
            showLoadingStatic()
        }
    }

    /**
     * Hides the spinner after a delay of 500 once the services response arrives.
     */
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

    /**
     * Passes the services error to onDealError with an action that logs the services path.
     */
    class ShowServicesErrorHandler(private val activity: BaseSwipeBackActivity) : (Throwable) -> Unit {
        override fun invoke(err: Throwable) {
            activity.onDealError(err, true, OpenServicesUriAction)
        }

        object OpenServicesUriAction : () -> Unit {
            override fun invoke() {
                AppDialogs.isApiUri(Uri.parse("letsvpn2://api/services"))
            }
        }
    }

    /**
     * Opens redirectUrl with the same rules as an action-dialog link, but there is no dialog to
     * close and no fallback to run.
     */
    class RedirectHandler(private val activity: BaseSwipeBackActivity) : (HomePurchaseUseCase.HomeResult) -> Unit {
        override fun invoke(b: HomePurchaseUseCase.HomeResult) {
            val context: Context = activity
            val uri = Uri.parse(b.redirectUrl)
            // Links with the app's own scheme are skipped while the id is 0
            if (LetsApplication.instance.gid == 0L && uri.scheme?.startsWith("letsvpn2") == true) {
                return
            }
            // Host cs opens customer service with the message query parameter, and nothing else
            // happens.
            if (uri.scheme.equals("letsvpn2", ignoreCase = true) && uri.host.equals("cs", ignoreCase = true)) {
                val message = uri.getQueryParameter("message")
                NotificationDialogs.openCustomerService(context, message)
                return
            }
            // Launches a VIEW intent only when an activity resolves it. A failure of startActivity
            // is ignored.
            val intent = Intent(Intent.ACTION_VIEW, uri)
            if (intent.resolveActivity(context.packageManager) != null) {
                try {
                    context.startActivity(intent)
                } catch (e: Exception) {
                }
            }
        }
    }

    /**
     * Passes the redirection error to onDealError with an action that logs the redirection path.
     */
    class ShowRedirectErrorHandler(private val activity: BaseSwipeBackActivity) : (Throwable) -> Unit {
        override fun invoke(err: Throwable) {
            activity.onDealError(err, true, OpenRedirectionUriAction)
        }

        object OpenRedirectionUriAction : () -> Unit {
            override fun invoke() {
                AppDialogs.isApiUri(Uri.parse("letsvpn2://api/redirection"))
            }
        }
    }

    /**
     * The callers read the dialogs through `AppDialogs.instance`; the object is its own instance.
     */
    val instance: AppDialogs
        get() = this

    /**
     * Dialogs shown one after another: a dialog given while another is up waits until the one
     * showing is released.
     */
    class DialogQueue {
        /**
         * First-in, first-out waiting list of a dialog and the callback to run once that dialog is
         * shown.
         */
        private val pending = ArrayDeque<Pair<Dialog, () -> Unit>>()
        /**
         * The queue's own dialog now up. It is held weakly, and release sets it to null.
         */
        private var current: WeakReference<Dialog>? = null

        /**
         * Shows the dialog now when nothing else is up, then runs onShown. With skipRightNow, a
         * dialog that cannot be shown right now is dropped instead of waiting.
         */
        fun show(dialog: Dialog, skipRightNow: Boolean = false, onShown: () -> Unit = {}) {
            // isBusy also counts the object's tracked dialogs, so a confirm, action, image or
            // API-fragment dialog holds the queue too. A dialog dropped through skipRightNow never
            // has its onShown run.
            if (isBusy()) {
                if (!skipRightNow) {
                    pending.addLast(dialog to onShown)
                }
                return
            }
            // current is set before show, so a release triggered during show still sees this
            // dialog.
            current = WeakReference(dialog)
            dialog.show()
            // onShown runs only after show because AlertDialog creates its buttons at that point.
            // showMessageDialog relies on this to set up the button listeners.
            onShown.invoke()
        }

        /** The dialog showing is done: clears it and shows the next one that waits. */
        fun release() {
            // While the current dialog is still showing, nothing moves. The dismiss listener
            // reaches here once isShowing is false.
            if (current?.get()?.isShowing == true) return
            current = null
            // Only one waiting dialog is taken per release. Pending dialogs move only when release
            // runs, and closing a dialog outside the queue does not call it.
            val next = pending.removeFirstOrNull() ?: return
            // show checks isBusy again. If another dialog is up, this one goes back to the tail.
            // Example: pending [B, C] with B blocked becomes [C, B].
            show(next.first, false, next.second)
        }

        fun dismissCurrent() {
            // On the main thread, dismiss clears isShowing at once, so the release that follows
            // can show the next dialog. The later dismiss-listener release then sees that next
            // dialog showing and stops.
            current?.get()?.dismiss()
            release()
        }

        /**
         * True while the queue's dialog is showing or isAnyDialogShowing reports one of the
         * object's dialogs.
         */
        fun isBusy(): Boolean = current?.get()?.isShowing == true || isAnyDialogShowing()

        fun hasPending(): Boolean = pending.isNotEmpty()
    }

    /**
     * The single queue behind showMessageDialog and showDialog.
     */
    private val dialogQueue = DialogQueue()
    /**
     * Fragment that reported itself visible. It is read by hasQueuedDialogs only, not by
     * isAnyDialogShowing.
     */
    private var visibleFragmentRef: WeakReference<Fragment>? = null

    fun getDialogQueue(): DialogQueue = dialogQueue

    /**
     * True while a queued, tracked or fragment dialog is up, or dialogs wait in the queue.
     */
    fun hasQueuedDialogs(): Boolean {
        // A visible fragment counts here as long as the weak reference still resolves.
        return dialogQueue.isBusy() || dialogQueue.hasPending() || visibleFragmentRef?.get() != null
    }

    /** A dialog fragment reports whether it counts as a dialog on screen. */
    fun setFragmentDialogVisible(fragment: Fragment, visible: Boolean) {
        // A hide report clears the reference only for the fragment currently stored. Example: A
        // shown, B shown, A hidden leaves B stored.
        if (visible) {
            visibleFragmentRef = WeakReference(fragment)
        } else if (visibleFragmentRef?.get() === fragment) {
            visibleFragmentRef = null
        }
    }

    /** Closes the dialog that is up (queued dialog or dialog fragment) and lets the next one show. */
    fun dismissCurrentDialog() {
        // Only the stored fragment reference is dropped here; the queue's current dialog is the
        // one dismissed.
        visibleFragmentRef = null
        dialogQueue.dismissCurrent()
    }

    /**
     * Null arguments are omitted from the params, as in trackDialogEvent.
     */
    fun logAppDialogEvent(dialog: String?, action: String?) {
        val params = EventParams()
        if (dialog != null) {
            params.put("Dialog", dialog)
        }
        if (action != null) {
            params.put("Action", action)
        }
        // Same null-skipping params as trackDialogEvent, but with no API key and under the
        // "App_Dialog" event name.
        EventTracker.trackEvent(params, 3, "App_Dialog")
    }

    /**
     * trackDialogEvent with an extra Type key, sent as "API_Dialog".
     */
    fun logApiDialogEvent(name: String?, dialog: String?, action: String?, type: String?) {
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
        if (type != null) {
            params.put("Type", type)
        }
        EventTracker.trackEvent(params, 3, "API_Dialog")
    }

    /**
     * A message dialog on the current activity with up to two buttons. A null label leaves its
     * button out. Each button closes the dialog before its callback unless its keepsOpen flag is
     * set; a bold flag sets the button's text bold.
     */
    fun showMessageDialog(
        title: String?,
        message: String?,
        okText: String?,
        isOkBtBold: Boolean = false,
        okCallback: () -> Unit = {},
        okKeepsOpen: Boolean = false,
        cancelText: String? = null,
        isCancelBtBold: Boolean = false,
        cancelCallback: () -> Unit = {},
        cancelKeepsOpen: Boolean = false,
        cancelable: Boolean = false,
    ) {
        val ctx = LetsApplication.instance.currentActivityRef?.get() ?: return
        // Any live activity is accepted. The BaseSwipeBackActivity requirement of
        // showConfirmDialog does not apply here.
        if (ctx.isFinishing || ctx.isDestroyed) return
        val builder = AlertDialog.Builder(ctx)
        builder.setCancelable(cancelable)
        if (title != null) {
            builder.setTitle(title)
        }
        if (message != null) {
            builder.setMessage(message)
        }
        if (okText != null) {
            // The null listener is a placeholder. The real handlers replace the button's view
            // listener in onShown.
            builder.setPositiveButton(okText, null)
        }
        if (cancelText != null) {
            builder.setNegativeButton(cancelText, null)
        }
        val dialog = builder.create()
        // Every dismissal, including back or an outside touch when cancelable, releases the queue
        // so the next waiting dialog can show.
        dialog.setOnDismissListener { dialogQueue.release() }
        // When the queue is busy, the dialog waits in pending. Its buttons are set up only when it
        // is finally shown.
        dialogQueue.show(dialog) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.let { button ->
                if (isOkBtBold) button.setTypeface(button.typeface, Typeface.BOLD)
                // This replaces the AlertDialog's dismiss-on-click, so the dialog closes only
                // through the explicit dismiss. With okKeepsOpen it stays up after okCallback.
                button.setOnClickListener {
                    if (!okKeepsOpen) dialog.dismiss()
                    okCallback.invoke()
                }
            }
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.let { button ->
                if (isCancelBtBold) button.setTypeface(button.typeface, Typeface.BOLD)
                button.setOnClickListener {
                    if (!cancelKeepsOpen) dialog.dismiss()
                    cancelCallback.invoke()
                }
            }
        }
    }

    /**
     * The same dialog as showMessageDialog, with the second button named negative.
     */
    fun showDialog(
        title: String?,
        message: String?,
        okText: String?,
        isOkBtBold: Boolean = false,
        okCallback: () -> Unit = {},
        okKeepsOpen: Boolean = false,
        negativeText: String? = null,
        negativeBold: Boolean = false,
        onNegative: () -> Unit = {},
        negativeKeepsOpen: Boolean = false,
        cancelable: Boolean = false,
    ) {
        // Arguments pass through in the same order, so callers of either name get identical
        // behaviour.
        showMessageDialog(title, message, okText, isOkBtBold, okCallback, okKeepsOpen,
            negativeText, negativeBold, onNegative, negativeKeepsOpen, cancelable)
    }

    /**
     * Shows a server-sent notification dialog as an ApiResponseDialogFragment on the current
     * activity; it counts as a dialog on screen until it is dismissed.
     */
    fun showApiNotificationDialog(
        apiUri: String?,
        dialog: ApiNotificationDialog,
        onClickAction: () -> Unit,
        onCloseAction: () -> Unit,
        onDismissAction: () -> Unit,
    ) {
        // Any FragmentActivity is accepted. There is no isAnyDialogShowing check, so this fragment
        // can be added over other dialogs.
        val ctx = LetsApplication.instance.currentActivityRef?.get() as? FragmentActivity ?: return
        if (ctx.isFinishing || ctx.isDestroyed) return
        // The name is spelled out in full because the simple name resolves to the imported
        // app.apidialog class used by showApiErrorDialog. This call uses the class in this file's
        // package, with its own listener interfaces.
        val fragment = app.dialog.ApiResponseDialogFragment().newInstance(dialog, apiUri)
        fragment.isCancelable = false
        // The fragment reports a retry button (letsvpn2://api/...?retry) as onClose: that re-runs the
        // call (onClickAction); any other link it has opened itself (onAction).
        fragment.setOnActionListener(object : app.dialog.ApiResponseDialogFragment.OnActionListener {
            override fun onAction() = onCloseAction.invoke()
        })
        fragment.setOnCloseListener(object : app.dialog.ApiResponseDialogFragment.OnCloseListener {
            override fun onClose() = onClickAction.invoke()
        })
        // Clears the flag before running onDismissAction, so a dialog shown from that callback is
        // not refused by isAnyDialogShowing.
        fragment.setOnDismissListener(object : app.dialog.ApiResponseDialogFragment.OnDismissListener {
            override fun onDismiss() {
                apiDialogShowing = false
                onDismissAction.invoke()
            }
        })
        // Set before the fragment is added, as in showApiErrorDialog.
        apiDialogShowing = true
        FragmentHelper.addFragment(ctx, fragment, "ApiDialogFragment")
    }

    /**
     * Shows a server-sent image (vector picture, GIF or bitmap) on the current activity. Tapping
     * the image runs onClickAction, the close button onCloseAction; both close the dialog, and
     * every way of closing runs onDismissAction.
     */
    fun showImageDialog(
        drawable: PictureDrawable?,
        gif: GifDrawable?,
        bitmap: Bitmap?,
        imageUrl: String?,
        onCloseAction: () -> Unit,
        onClickAction: () -> Unit,
        onDismissAction: () -> Unit,
    ) {
        // Same guards as the byte-array overload, with no event tracking. The drawable is chosen
        // as picture first, then GIF, then bitmap.
        if (imageDialog != null) return
        if (isAnyDialogShowing()) return
        val ctx = LetsApplication.instance.currentActivityRef?.get() ?: return
        if (ctx.isFinishing || ctx.isDestroyed) return
        val dialog = Dialog(ctx, R.style.DialogTheme)
        dialog.setContentView(R.layout.dialog_image)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        val img = dialog.findViewById<GifImageView>(R.id.iv_image)!!
        val layoutParams = img.layoutParams as ConstraintLayout.LayoutParams
        layoutParams.width = (UiHelper.getScreenWidth(ctx) * 65 / 100)
        // With all three sources null, the method returns after building the dialog. Nothing is
        // shown and imageDialog stays null.
        val shown: Drawable = drawable ?: gif ?: bitmap?.let { BitmapDrawable(ctx.resources, it) } ?: return
        // Height is computed only for a positive intrinsic width. Otherwise the layout's height
        // stays. Example: width 702 and a 300 x 150 drawable give 702.0 / 300 * 150 = 351.
        if (shown.intrinsicWidth > 0) {
            layoutParams.height = (layoutParams.width.toDouble() / shown.intrinsicWidth * shown.intrinsicHeight).toInt()
        }
        if (drawable != null) {
            // A picture draws only in a software layer.
            img.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }
        img.setImageDrawable(shown)
        img.layoutParams = layoutParams
        // The URL becomes the image's accessibility description, and is null when none was given.
        img.contentDescription = imageUrl
        // The close button runs onCloseAction while the dialog is still up, then dismisses it.
        dialog.findViewById<ImageView>(R.id.iv_close)!!.setOnClickListener {
            onCloseAction.invoke()
            dialog.dismiss()
        }
        // An image tap dismisses first, then runs onClickAction.
        img.setOnClickListener {
            dialog.dismiss()
            onClickAction.invoke()
        }
        // Both close paths end in this listener, which clears the field and runs onDismissAction
        // once.
        dialog.setOnDismissListener {
            imageDialog = null
            onDismissAction.invoke()
        }
        dialog.show()
        // Assigned only after show, as in the other overload.
        imageDialog = dialog
    }
}
