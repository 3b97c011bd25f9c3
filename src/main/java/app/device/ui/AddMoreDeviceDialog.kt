/*
 * Shows an alert dialog in one of two variants, picked by a boolean that newInstance stores under
 * argKey in a new instance's arguments and onCreateDialog reads back. With the flag set, the
 * positive button opens a help link and then dismisses. Without it, the positive button gets null
 * text. The negative button only dismisses in both variants. The help link is a string resource
 * with one host fragment swapped for a stored value. It then goes to the customer service screen
 * for cs links on the app's scheme, or opens through an ACTION_VIEW intent.
 */
package app.device.ui

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import app.pages.BaseSwipeBackFragment
import app.util.NotificationDialogs
import world.letsgo.booster.android.R
import world.letsgo.booster.android.application.LetsApplication

class AddMoreDeviceDialog : BaseSwipeBackFragment() {

    companion object

    var argKey = "add_more_device"

    fun newInstance(needUpgrade: Boolean): AddMoreDeviceDialog {
        val bundle = Bundle()
        bundle.putBoolean(argKey, needUpgrade)

        val dialog = AddMoreDeviceDialog()
        dialog.arguments = bundle

        return dialog
    }

    override fun getContentView(): View? {
        return null
    }

    override fun getLogTag(): String? {
        return null
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
    }

    private fun openHelpPage() {
        val externalLink = LetsApplication.store.getString("external_link", "")
        val intercomUrl = requireContext().getString(R.string.U5)
        // Matching ignores case. A missing stored value becomes an empty string, so the matched
        // text is removed rather than replaced.
        val redirectUrl = intercomUrl.replace("intercom.help", externalLink ?: "", true)
        val context = requireContext()
        val targetUri = Uri.parse(redirectUrl)

        // Without a user id, links into the app's own scheme are ignored
        val uhid = LetsApplication.instance.gid
        if (uhid == 0L && targetUri.scheme != null && targetUri.scheme!!.startsWith("letsvpn2")) {
            return
        }

        // A cs host on the app's scheme opens the customer service screen with the message query
        // parameter as the prompt, which is null if the link has none.
        if (targetUri.scheme.equals("letsvpn2", true)
            && targetUri.host.equals("cs", true)
        ) {
            val customServicePrompt = targetUri.getQueryParameter("message")
            NotificationDialogs.openCustomerService(context, customServicePrompt)
            return
        }

        val intent = Intent(Intent.ACTION_VIEW, targetUri)

        // Nothing happens when no activity resolves the intent, and a failure to start it is
        // swallowed, so the click still only dismisses.
        if (intent.resolveActivity(context.packageManager) != null) {
            try {
                context.startActivity(intent)
            } catch (ignore: Exception) { }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Missing arguments give true, while arguments without the key give false. So
        // newInstance(false) and an empty bundle both show the plain variant, and only a dialog
        // with no arguments at all shows the upgrade one.
        val needUpgrade = arguments?.getBoolean(argKey, false) ?: true

        val activity = this.activity
        if(activity != null) {
            val builder = AlertDialog.Builder(activity)
            builder.setTitle(requireContext().getString(if (needUpgrade) R.string.F1 else R.string.R1))
            builder.setMessage(requireContext().getString(if (needUpgrade) R.string.E0 else R.string.G0))

            val positiveButtonText = if (needUpgrade) requireContext().getString(R.string.Z) else null
            builder.setPositiveButton(positiveButtonText) { _,_ ->
                openHelpPage()
                dismiss()
            }

            val negativeButtonText =
                if (needUpgrade) requireContext().getString(R.string.R)
                else requireContext().getString(R.string.Y)
            builder.setNegativeButton(negativeButtonText) { _,_ ->
                dismiss()
            }

            val alertDialog = builder.create()
            // The buttons exist only once the dialog is shown, so their labels are adjusted here.
            // Clearing the transformation method shows the text as written instead of through the
            // button style's transformation.
            alertDialog.setOnShowListener {di ->
                val alert = di as AlertDialog
                val positive = alert.getButton(AlertDialog.BUTTON_POSITIVE)
                val negative = alert.getButton(AlertDialog.BUTTON_NEGATIVE)
                positive.transformationMethod = null
                negative.transformationMethod = null
            }
            return alertDialog
        }
        // Without an attached activity, the base class dialog is returned instead.
        return super.onCreateDialog(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return super.onCreateView(inflater, container, savedInstanceState)
    }
}
