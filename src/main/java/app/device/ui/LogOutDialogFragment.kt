package app.device.ui

import android.app.Dialog
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import app.pages.BaseSwipeBackFragment
import world.letsgo.booster.android.R

/**
 * Asks whether to log this device out of the account. Confirming hands the device id given to
 * create back to the listener; cancelling tells the listener so. The dialog closes either way.
 */
class LogOutDialogFragment : BaseSwipeBackFragment() {

    private val argKey = "log_out_device_id"
    private var listener: LogOutListener? = null

    /**
     * An instance member, as in the other device dialogs: returns a new dialog carrying the id.
     */
    fun create(deviceId: String?): LogOutDialogFragment {
        val dialog = LogOutDialogFragment()
        val bundle = Bundle()
        bundle.putString(argKey, deviceId)
        dialog.arguments = bundle
        return dialog
    }

    fun setLogOutListener(listener: LogOutListener) {
        this.listener = listener
    }

    override fun getLogTag(): String = "account-logout"

    override fun initView(view: View, savedInstanceState: Bundle?) {
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val deviceId = arguments?.getString(argKey)
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.account_logout_title)
            .setMessage(R.string.account_logout_message)
            .setPositiveButton(R.string.account_logout_confirm) { _, _ ->
                listener?.onLogOutConfirmed(deviceId)
                dismiss()
            }
            .setNegativeButton(R.string.account_cancel) { _, _ ->
                dismiss()
                listener?.onLogOutCancelled()
            }
            .create()
    }

    interface LogOutListener {
        fun onLogOutConfirmed(str: String?)
        fun onLogOutCancelled()
    }
}
