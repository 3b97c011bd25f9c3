/*
 * Builds an AlertDialog from an ApiNotificationDialog payload stored in the fragment arguments,
 * and routes its button clicks to event logging, caller callbacks, AppDialogs link handling or an
 * external activity. newInstance packs the payload and URL into a Bundle, and onCreateDialog reads
 * them back to set the title, the message and up to two buttons with no click handlers. onStart
 * runs after the dialog is shown and attaches the companion handlers to those buttons, so a click
 * runs that logic instead of the default auto-dismiss. Callers get close, action and dismiss
 * events through the listener fields, and suppressDismiss silences only the dismiss event.
 */
package app.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import app.core.styleDialog
import app.core.SupportChat
import app.pages.BaseSwipeBackFragment
import world.letsgo.booster.android.R
import world.letsgo.booster.android.data.bean.ApiNotificationDialog
import world.letsgo.booster.android.data.bean.StandardDialog

internal class ApiResponseDialogFragment : BaseSwipeBackFragment() {

    /**
     * Read from the arguments in onCreateDialog and sent with every button event that the click
     * handlers log.
     */
    private var apiUrl: String? = null
    /**
     * newInstance and onCreateDialog must use the same keys, or the payload reads back as null.
     */
    private var dialogKey: String = "api_response_dialog"
    private var urlKey: String = "apiUrl"
    /**
     * Null until onCreateDialog runs, and stays null if the arguments hold no payload, in which
     * case onStart attaches no button handlers.
     */
    var apiDialog: ApiNotificationDialog? = null
    var closeListener: OnCloseListener? = null
    var actionListener: OnActionListener? = null
    var dismissListener: OnDismissListener? = null
    /**
     * When true, onDismiss still dismisses the dialog but does not call dismissListener.
     */
    var suppressDismiss: Boolean = false
    interface OnCloseListener {
        fun onClose()
    }
    interface OnActionListener {
        fun onAction()
    }
    interface OnDismissListener {
        fun onDismiss()
    }
    /**
     * Returns a new fragment rather than configuring the receiver; a null apiUrl is stored as null
     * and read back as null.
     */
    fun newInstance(
        apiDialog: ApiNotificationDialog,
        apiUrl: String?,
    ): ApiResponseDialogFragment {
        return ApiResponseDialogFragment().apply {
            this.arguments = Bundle().apply {
                putParcelable(dialogKey, apiDialog)
                putString(urlKey, apiUrl)
            }
        }
    }
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // On API 33 and above the typed getParcelable is used; older versions fall back to the
        // deprecated untyped overload, and both yield null when there are no arguments.
        apiDialog = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arguments?.getParcelable(dialogKey, ApiNotificationDialog::class.java)
        } else {
            @Suppress("DEPRECATION")
            arguments?.getParcelable(dialogKey)
        }
        apiUrl = arguments?.getString(urlKey)

        // With no activity or no payload, control falls through to super.onCreateDialog, so a
        // plain dialog without the payload's content is shown.
        activity?.let { activity ->
            val myApiDialog = apiDialog
            val dialogNotification = myApiDialog?.data?.notificationData?.notificationDialog
            val standardDialog = dialogNotification?.standardDialog
            if (myApiDialog != null) {
                val builder = AlertDialog.Builder(
                    activity,
                    R.style.a,
                )

                // Show a title only when there is also a description
                if (standardDialog?.dialogTitle != null &&
                    !standardDialog?.dialogDesc.isNullOrEmpty()) {
                    builder.setTitle(standardDialog?.dialogTitle)
                }

                // Use the description as message, or the title if there is no description
                if (!standardDialog?.dialogDesc.isNullOrEmpty()) {
                    standardDialog?.dialogDesc?.let {
                        builder.setMessage(it)
                    }
                } else {
                    standardDialog?.dialogTitle?.let {
                        builder.setMessage(it)
                    }
                }
                // Check the number of buttons to determine which buttons to display
                when (standardDialog?.dialogButtons?.size) {
                    0, 1 -> {
                        // If there are 0 or 1 buttons, show a positive button
                        val buttonText = if (standardDialog?.dialogButtons?.size == 0) {
                            activity.getString(R.string.u0) // Default button text
                        } else {
                            standardDialog?.dialogButtons?.get(0)?.btnText
                        }
                        // The null listener is deliberate because onStart installs the real click
                        // handling once the button exists.
                        builder.setPositiveButton(buttonText, null)
                    }
                    2 -> {
                        // If there are 2 buttons, show both positive and negative buttons
                        builder.setPositiveButton(standardDialog?.dialogButtons?.get(0)?.btnText, null)
                        builder.setNegativeButton(standardDialog?.dialogButtons?.get(1)?.btnText, null)
                    }
                }

                val alertDialog = builder.create()
                // Style the dialog
                alertDialog.styleDialog(activity)
                return alertDialog
            }
        }
        return super.onCreateDialog(savedInstanceState)
    }

    /**
     * Nothing to inflate here, since all visible content comes from the dialog built in
     * onCreateDialog.
     */
    override fun initView(view: View, savedInstanceState: Bundle?) {}

    /**
     * These setters assign the same public fields that callers could also set directly.
     */
    fun setOnDismissListener(listener: OnDismissListener?) {
        dismissListener = listener
    }

    fun setOnActionListener(listener: OnActionListener?) {
        actionListener = listener
    }

    fun setOnCloseListener(listener: OnCloseListener?) {
        closeListener = listener
    }

    /**
     * super.onDismiss runs before the caller is notified, so the fragment is already being torn
     * down when onDismiss fires.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        if (!suppressDismiss) {
            dismissListener?.onDismiss()
        }
    }

    fun setSuppressDismissListener(suppress: Boolean) {
        suppressDismiss = suppress
    }

    companion object {
        /**
         * Handles the positive button. With one or two buttons, it logs the first button's name,
         * tagged "image" or "standard" from isImgAlt, and routes its btnUrl. An empty URL just
         * dismisses the dialog. A retry URI calls onClose, an API URI goes to
         * AppDialogs.handleDeepLink, and any other link is opened and followed by onAction. Every
         * non-empty URL then dismisses the dialog. With zero buttons or a null list, a null button
         * name is logged and the dialog is dismissed.
         */
        private fun onPositiveButtonClick(
            standardDialog: StandardDialog?,
            fragment: ApiResponseDialogFragment,
            tag: String?,
            apiDialog: ApiNotificationDialog,
            alertDialog: AlertDialog,
            btn: View?,
        ) {
            // Check the number of buttons
            val buttonsSize = standardDialog?.dialogButtons?.size
            // Two buttons still use index 0 here, because the positive button always shows the
            // first entry.
            if (buttonsSize == 1 || buttonsSize == 2) {
                val buttonU = standardDialog?.dialogButtons
                buttonU?.let { buttons ->
                    // Call logEvent for the first button
                    AppDialogs.logApiDialogEvent(
                        fragment.apiUrl,
                        tag,
                        buttons[0].btnName,
                        if (apiDialog.isImgAlt == true) "image" else "standard",
                    )

                    // For the first button
                    val btnUrl = buttons[0].btnUrl
                    if (btnUrl.isNullOrEmpty()) {
                        alertDialog.dismiss()
                    } else {
                        btnUrl.let {
                            val uri = Uri.parse(it)
                            // The retry check runs first, so a URI that also passes isApiUri is
                            // treated as a retry.
                            if (AppDialogs.isRetryUri(uri)) {
                                // Handle the condition where the URI is a retry URI
                                fragment.closeListener?.onClose()
                            } else {
                                val uri = Uri.parse(it)
                                if (AppDialogs.isApiUri(uri)) {
                                    // Handle the API URI case when its not a retry
                                    AppDialogs.handleDeepLink(Uri.parse(it))
                                } else {
                                    val uri = Uri.parse(it)
                                    if (it.isNotEmpty()) {
                                        fragment.activity?.let { activity ->
                                            val scheme = uri.scheme
                                            val host = uri.host
                                            // Scheme and host are compared without regard to case;
                                            // such a link opens the support chat with its
                                            // "message" query parameter, which is null when that
                                            // parameter is absent.
                                            if (scheme != null && scheme.equals("letsvpn2", ignoreCase = true) &&
                                                host != null && host.equals("cs", ignoreCase = true)) {
                                                SupportChat.openIntercom(uri.getQueryParameter("message"))
                                            } else {
                                                val intent = Intent(Intent.ACTION_VIEW, uri)
                                                // A link that no installed activity can handle is
                                                // dropped silently, and exceptions from
                                                // startActivity are swallowed.
                                                if (intent.resolveActivity(activity.packageManager) != null) {
                                                    try {
                                                        activity.startActivity(intent)
                                                    } catch (e: Exception) {
                                                        // ignored
                                                    }
                                                }
                                            }
                                        }
                                        // Runs even when nothing was opened or the fragment has no
                                        // activity, but is skipped for retry and API URIs.
                                        fragment.actionListener?.onAction()
                                    }
                                }
                            }
                            // Dismiss the dialog after processing
                            alertDialog.dismiss()
                        }
                    }
                }
            } else {
                // No button to log
                AppDialogs.logApiDialogEvent(
                    fragment.apiUrl,
                    tag,
                    null,
                    if (apiDialog.isImgAlt == true) "image" else "standard",
                )
                // Reached for zero buttons, a null list or more than two buttons.
                alertDialog.dismiss()
            }
        }

        /**
         * Acts only when there are exactly two buttons, matching the case where onCreateDialog
         * adds a negative button; otherwise the click does nothing and the dialog stays open.
         */
        private fun onNegativeButtonClick(
            standardDialog: StandardDialog?,
            fragment: ApiResponseDialogFragment,
            tag: String?,
            apiDialog: ApiNotificationDialog,
            alertDialog: AlertDialog,
            btn: View?,
        ) {
            standardDialog?.dialogButtons?.takeIf { it.size == 2 }?.let { buttons ->
                // Call logEvent for the second button
                AppDialogs.logApiDialogEvent(
                    fragment.apiUrl,
                    tag,
                    buttons[1].btnName, // Log the second button name
                    if (apiDialog.isImgAlt == true) "image" else "standard",
                )
                // Uses the same routing as the positive handler, applied to the second button's
                // URL.
                buttons[1].btnUrl.let { url ->
                    // If URL is null or empty

                    if (url.isNullOrEmpty()) {
                        // Dismiss the dialog
                        alertDialog.dismiss()
                    } else {
                        url.let {
                            val uri = Uri.parse(it)
                            if (AppDialogs.isRetryUri(uri)) {
                                // Invoke the close callback
                                fragment.closeListener?.onClose()
                            } else {
                                val uri = Uri.parse(it)
                                if (AppDialogs.isApiUri(uri)) {
                                    // Handle the API URI case
                                    AppDialogs.handleDeepLink(Uri.parse(it))
                                } else {
                                    val uri = Uri.parse(it)
                                    if (it.isNotEmpty()) {
                                        fragment.activity?.let { activity ->
                                            val scheme = uri.scheme
                                            val host = uri.host
                                            if (scheme != null && scheme.equals("letsvpn2", ignoreCase = true) &&
                                                host != null && host.equals("cs", ignoreCase = true)) {
                                                SupportChat.openIntercom(uri.getQueryParameter("message"))
                                            } else {
                                                val intent = Intent(Intent.ACTION_VIEW, uri)
                                                if (intent.resolveActivity(activity.packageManager) != null) {
                                                    try {
                                                        activity.startActivity(intent)
                                                    } catch (e: Exception) {
                                                        // ignored
                                                    }
                                                }
                                            }
                                        }
                                        fragment.actionListener?.onAction()
                                    }
                                }
                            }
                            // Dismisses after every non-empty URL, including the retry case that
                            // has already called onClose.
                            alertDialog.dismiss()
                        }
                    }
                }
            }
        }
    }

    /**
     * DialogFragment shows the dialog in super.onStart, so getButton can return the buttons only
     * after that call.
     */
    override fun onStart() {
        super.onStart()
        // Null when onCreateDialog fell back to the plain super dialog, in which case nothing is
        // wired.
        val alertDialog = dialog as? AlertDialog
        alertDialog?.let {
            // Returns from onStart itself, not only from the let block.
            val myApiDialog = apiDialog ?: return
            val dialogNotification = myApiDialog.data?.notificationData?.notificationDialog
            val standardDialog = dialogNotification?.standardDialog
            // The notification dialog's name is passed to the log as the event tag.
            val tag = dialogNotification?.name

            // Style the dialog and handle screen size-specific padding
            alertDialog.styleDialog(requireActivity())

            // Set up button click listeners only if the button is added
            alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.setOnClickListener { btn ->
                onNegativeButtonClick(standardDialog, this, tag, myApiDialog, alertDialog, btn)
            }
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)?.setOnClickListener { btn ->
                onPositiveButtonClick(standardDialog, this, tag, myApiDialog, alertDialog, btn)
            }
        }
    }
    /**
     * No log tag is supplied for this fragment.
     */
    override fun getLogTag(): String? = null
}
