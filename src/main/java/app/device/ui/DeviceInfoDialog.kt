/*
 * Shows one device's name, id and system in a dialog built from InfoRowBinding, taking them from a
 * DeviceInformation passed as a Serializable argument. It reports the user's choice through
 * DeviceActionListener. onCreateView inflates the binding, and initView fills it and wires the
 * clicks; because initView goes through binding?.apply, it does nothing until the binding exists.
 * onActivityCreated clears the window background, sizes the window to wrap content and drops the
 * decor padding, and onResume then widens it to the full width. The listener is held only through
 * setListener and must be set before a click, or the click just dismisses.
 */
package app.device.ui

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.core.content.ContextCompat
import app.pages.BaseSwipeBackFragment
import app.ui.binding.InfoRowBinding
import world.letsgo.booster.android.R
import java.io.Serializable

class DeviceInfoDialog : BaseSwipeBackFragment() {

    companion object

    private var binding: InfoRowBinding? = null
    val argKey = "device_information"
    private var listener: DeviceActionListener? = null

    fun newInstance(deviceInformation: DeviceInformation): DeviceInfoDialog {
        val dialog = DeviceInfoDialog()
        val bundle = Bundle()
        bundle.putSerializable(argKey, deviceInformation)
        dialog.arguments = bundle

        return dialog
    }

    override fun getContentView(): View? {
        return null
    }

    override fun getLogTag(): String {
        return "account-device"
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        // Android 13 and later use the typed lookup. Older versions cast the untyped value, so a
        // missing or differently typed argument gives null there too.
        val deviceInformation = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arguments?.getSerializable(argKey, DeviceInformation::class.java)
        } else {
            @Suppress("DEPRECATION")
            val serializable = arguments?.getSerializable(argKey)
            serializable as? DeviceInformation
        }
        // A null argument falls back to not removable and a count of 1, and the text fields fall
        // back to null.
        val wasSelectedDevice = deviceInformation?.canRemoveCurrentDevice ?: false
        val deviceName = deviceInformation?.currentDeviceName
        val deviceGid = deviceInformation?.currentDeviceGid
        val deviceSystem = deviceInformation?.currentDeviceSystem
        val deviceCount = deviceInformation?.bindDeviceNum ?: 1

        binding?.apply {
            hintView.text = deviceName
            valueView.text = deviceGid
            footerView.text = deviceSystem

            // For a removable entry, the status shows k0 and keeps its colour. Otherwise it shows
            // W, coloured c when more than one device is bound (for example 2) and f for 1 or an
            // absent count.
            if (wasSelectedDevice) {
                statusView.text = requireContext().getString(R.string.k0)
            } else {
                statusView.setTextColor(
                    if (deviceCount > 1) ContextCompat.getColor(
                        requireContext(), R.color.c
                    ) else ContextCompat.getColor(
                        requireContext(), R.color.f
                    )
                )
                statusView.text = requireContext().getString(R.string.W)
            }

            statusView.setOnClickListener {
                if (deviceGid != null && deviceName != null) {
                    // removed is the inverse of canRemoveCurrentDevice: a removable entry reports
                    // false and any other entry reports true. The callback is skipped when the id
                    // or the name is null, but the dialog closes either way.
                    listener?.onConfirm(!wasSelectedDevice, deviceGid)
                }
                dismiss()
            }

            labelView.setOnClickListener {
                // This dismisses before notifying, the reverse of the status click's order.
                dismiss()
                listener?.onCancel()
            }
        }

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val dialog: Dialog? = dialog
        if (dialog != null) {
            val window = dialog.window
            if (window != null) {
                window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                val view = window.decorView
                view.setPadding(0, 0, 0, 0)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = InfoRowBinding.inflate(layoutInflater, container, false)
        return binding?.root
    }

    override fun onResume() {
        super.onResume()
        val dialog: Dialog? = dialog
        if (dialog != null) {
            val window = dialog.window
            if (window != null) {
                val params: WindowManager.LayoutParams = window.attributes
                // Only the width changes, overriding the wrap-content width set in
                // onActivityCreated; the height stays wrap content.
                params.width = ViewGroup.LayoutParams.MATCH_PARENT
                window.attributes = params
            }
        }
    }

    fun setListener(listener: DeviceActionListener) {
        this.listener = listener
    }

    interface DeviceActionListener {
        fun onCancel()
        fun onConfirm(removed: Boolean, deviceGid: String)
    }

    /**
     * It is Serializable so newInstance can put it in the arguments bundle. Every field but the
     * flag is nullable, and initView handles each null.
     */
    data class DeviceInformation(
        val canRemoveCurrentDevice: Boolean,
        val currentDeviceName: String?,
        val currentDeviceGid: String?,
        val currentDeviceSystem: String?,
        val bindDeviceNum: Int?,
    ) : Serializable

}
