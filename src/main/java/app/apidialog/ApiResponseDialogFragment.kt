/*
 * Shows a server-supplied dialog description as an AlertDialog inside a fragment and routes button
 * taps to event tracking, deep links, external intents or listener callbacks. A caller gets a
 * configured fragment from newInstance, which packs the dialog bean and source URL into arguments;
 * onCreateDialog reads them back into fields and builds the title, message and up to two buttons.
 * onStart then installs the real click handlers on those buttons, which all funnel into
 * handleButtonClick or a plain dismiss. Dismissal from any path reaches dismissListener through
 * onDismiss.
 */
package app.apidialog

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import app.pages.BaseSwipeBackFragment
import app.dialog.AppDialogs
import app.util.NotificationDialogs
import world.letsgo.booster.android.R
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.data.bean.ApiResponseDialog
import world.letsgo.booster.android.data.bean.Button

class ApiResponseDialogFragment : BaseSwipeBackFragment() {

    private var apiDialog: ApiResponseDialog? = null
    private val apiDialogKey = "api_response_dialog"
    private val apiUrlKey = "apiUrl"
    private var sourceUrl: String? = null

    private var dismissListener: DismissListener? = null
    private var fallbackListener: FallbackListener? = null
    private var actionListener: ActionListener? = null

    fun setDismissListener(listener: DismissListener) {
        this.dismissListener = listener
    }

    fun setFallbackListener(listener: FallbackListener) {
        this.fallbackListener = listener
    }

    fun setActionListener(listener: ActionListener) {
        this.actionListener = listener
    }

    /**
     * Returns a new fragment rather than configuring this one; the values travel in arguments so
     * they are available again when onCreateDialog reads them.
     */
    fun newInstance(apiDialog: ApiResponseDialog, sourceUrl: String?): ApiResponseDialogFragment {
        val fragment = ApiResponseDialogFragment()
        val args = Bundle()
        args.putParcelable(apiDialogKey, apiDialog)
        args.putString(apiUrlKey, sourceUrl)
        fragment.arguments = args
        return fragment
    }

    override fun getContentView(): View? = null

    override fun getLogTag(): String? = null

    override fun initView(view: View, savedInstanceState: Bundle?) {
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // API 33 added the typed getParcelable overload; older devices use the untyped one.
        val apiDialogParcel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arguments?.getParcelable(apiDialogKey, ApiResponseDialog::class.java)
        } else {
            arguments?.getParcelable<ApiResponseDialog>(apiDialogKey)
        }

        this.apiDialog = apiDialogParcel
        this.sourceUrl = arguments?.getString(apiUrlKey, null)
        // Without a bean or an attached activity the base class builds the dialog, and onStart
        // later finds apiDialog null and installs no handlers.
        val responseDialog = this.apiDialog ?: return super.onCreateDialog(savedInstanceState)
        val activity = activity ?: return super.onCreateDialog(savedInstanceState)
        val builder = AlertDialog.Builder(activity)
        // A title is shown only alongside a non-empty description; with a title alone, the title
        // text is used as the message instead.
        if (responseDialog.dialog?.dialogTitle != null && !responseDialog.dialog?.dialogDesc.isNullOrEmpty()) {
            builder.setTitle(responseDialog.dialog?.dialogTitle)
        }
        if (responseDialog.dialog?.dialogDesc.isNullOrEmpty()) {
            responseDialog.dialog?.dialogTitle?.let {
                builder.setMessage(it)
            }
        } else {
            responseDialog.dialog?.dialogDesc?.let {
                builder.setMessage(it)
            }
        }
        val buttons = responseDialog.dialog?.dialogButtons
        val buttonCount = buttons?.size
        // Only counts 0, 1 and 2 add buttons; a null list or three or more buttons leaves the
        // dialog with none. Example: two buttons give buttons[0] as negative and buttons[1] as
        // positive.
        when (buttonCount) {
            // Listeners are null here because the handlers are attached in onStart, after the
            // dialog's buttons exist.
            0, 1 -> builder.setPositiveButton(
                when (buttonCount) {
                    0 -> {
                        activity.getString(R.string.default_dialog_button)
                    }

                    1 -> {
                        val button = buttons?.get(0)
                        button?.btnText
                    }

                    else -> {
                        null
                    }
                },
                null
            )

            2 -> {
                builder.setNegativeButton(buttons?.get(0)?.btnText, null)
                builder.setPositiveButton(buttons?.get(1)?.btnText, null)
            }
        }
        return builder.create()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        dismissListener?.onDismiss()
    }

    override fun onStart() {
        super.onStart()
        // getButton returns null for a button that was never added, so the safe calls skip it.
        val alertDialog = dialog as? AlertDialog ?: return
        val responseDialog = apiDialog ?: return
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setOnClickListener { v ->
            handleNegativeClick(responseDialog, this, alertDialog, v)
        }
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener { v ->
            handlePositiveClick(responseDialog, this, alertDialog, v)
        }
    }

    interface DismissListener {
        fun onDismiss()
    }

    interface ActionListener {
        fun onAction()
    }

    interface FallbackListener {
        fun onFallback()
    }

    companion object {
        /**
         * A negative button is only added for exactly two buttons, so it always maps to index 0.
         */
        private fun handleNegativeClick(
            responseDialog: ApiResponseDialog,
            fragment: ApiResponseDialogFragment,
            alertDialog: AlertDialog,
            v: View
        ) {
            val buttons = responseDialog.dialog?.dialogButtons
            if (buttons?.size == 2) {
                handleButtonClick(fragment, responseDialog, alertDialog, buttons, 0)
            }
        }

        /**
         * One button maps to index 0 and two to index 1; otherwise this is the default-text
         * button, tracked with no button name and then dismissed.
         */
        private fun handlePositiveClick(
            responseDialog: ApiResponseDialog,
            fragment: ApiResponseDialogFragment,
            alertDialog: AlertDialog,
            v: View
        ) {
            val buttons = responseDialog.dialog?.dialogButtons
            if (buttons?.size == 1) {
                handleButtonClick(fragment, responseDialog, alertDialog, buttons, 0)
            } else if (buttons?.size == 2) {
                handleButtonClick(fragment, responseDialog, alertDialog, buttons, 1)
            } else {
                AppDialogs.trackDialogEvent(fragment.sourceUrl, responseDialog.name, null)
                alertDialog.dismiss()
            }
        }

        private fun handleButtonClick(
            fragment: ApiResponseDialogFragment,
            responseDialog: ApiResponseDialog,
            alertDialog: AlertDialog,
            buttons: List<Button>,
            index: Int
        ) {
            // The tap is tracked before any action, including when the URL is empty.
            AppDialogs.trackDialogEvent(fragment.sourceUrl, responseDialog.name, buttons[index].btnName)
            val url = buttons[index].btnUrl
            if (url.isNullOrEmpty()) {
                alertDialog.dismiss()
            } else {
                // Retry URIs go to actionListener and API URIs to the deep-link handler; any other
                // non-empty URL is opened from the activity. Every non-empty URL ends with the
                // dismiss below.
                if (AppDialogs.isRetryUri(Uri.parse(url))) {
                    fragment.actionListener?.onAction()
                } else if (AppDialogs.isApiUri(Uri.parse(url))) {
                    AppDialogs.handleDeepLink(Uri.parse(url))
                } else if (url.isNotEmpty()) {
                    fragment.activity?.let { activity ->
                        val uri = Uri.parse(url)
                        // With gid 0, any scheme containing letsvpn2 is not launched, but
                        // fallbackListener is still called.
                        if (LetsApplication.getInstance().gid == 0L &&
                            uri.scheme?.contains("letsvpn2") == true
                        ) {
                            return@let
                        }
                        // The cs host opens customer service, passing the optional message query
                        // parameter.
                        if (uri.scheme.equals("letsvpn2", ignoreCase = true) &&
                            uri.host.equals("cs", ignoreCase = true)
                        ) {
                            NotificationDialogs.openCustomerService(activity, uri.getQueryParameter("message"))
                            return@let
                        }
                        val intent = Intent(Intent.ACTION_VIEW, uri)
                        // The intent is started only if some activity resolves it; failures from
                        // startActivity are swallowed.
                        if (intent.resolveActivity(activity.packageManager) != null) {
                            try {
                                activity.startActivity(intent)
                            } catch (e: Exception) {
                            }
                        }
                    }
                    // Called for every URL reaching this branch, whether or not anything was
                    // opened and even when the fragment has no activity.
                    fragment.fallbackListener?.onFallback()
                }
                alertDialog.dismiss()
            }
        }
    }
}
