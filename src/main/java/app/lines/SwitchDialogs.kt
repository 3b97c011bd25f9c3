/*
 * Shows the purchase, switch-failed and switch-tip dialogs through AppDialogs. Each show method
 * first resolves a context and returns silently when there is none or the activity is finishing or
 * destroyed, so no callback runs in that case. isMode chooses between the mode and country texts
 * and event names. Button handlers log analytics events, some with an RTT measured from when the
 * dialog was shown, and call the caller's callback.
 */
package app.lines

import android.app.Activity
import android.content.Context
import analytics.AnalyticsEvents
import analytics.EventParams
import app.core.SupportChat
import app.dialog.AppDialogs
import kotlin.jvm.internal.Ref
import world.letsgo.booster.android.R
import world.letsgo.booster.android.application.LetsApplication

class SwitchDialogs(
    private val contextProvider: () -> Context?
) {
    // Returns null when the provided activity is finishing or already destroyed.
    private fun getActivityContext(): Context? {
        val ctx = contextProvider() ?: return null
        if (ctx is Activity && (ctx.isFinishing || ctx.isDestroyed)) {
            return null
        }
        return ctx
    }

    /**
     * Only the confirm button has an effect: it logs a purchase click and runs onConfirm. Cancel
     * goes to ignore and is not logged.
     */
    fun showPurchaseTip(isMode: Boolean, onConfirm: () -> Unit) {
        val context = getActivityContext() ?: return
        // Captured just before the dialog is shown and carried into the handler, so RTT covers the
        // time the dialog was open.
        val adStartTime = System.currentTimeMillis()
        AppDialogs.instance.showDialog(
            context.getString(R.string.purchase_tip_title),
            context.getString(R.string.purchase_tip_message),
            context.getString(R.string.purchase_tip_confirm),
            false,
            { onModePurchaseConfirmed(isMode, onConfirm, Ref.LongRef().apply { element = adStartTime }) },
            negativeText = context.getString(R.string.purchase_cancel),
            negativeBold = false,
            onNegative = { ignore() }
        )
    }

    private fun onModePurchaseConfirmed(
        isMode: Boolean,
        onConfirm: () -> Unit,
        startTime: Ref.LongRef
    ) {
        val evt = if (isMode) "DLG_Purchase_Mode" else "DLG_Purchase_Country"
        // For example, a dialog shown at 10000 ms and clicked at 12500 ms gives an RTT of 2500.
        val rtt = System.currentTimeMillis() - startTime.element
        AnalyticsEvents.logEventAsync(EventParams().apply {
            put("Clicked", "purchase")
            put("RTT", rtt)
        }, 3, evt)
        // The event is handed to logEventAsync before onConfirm runs, so logging is not held up by
        // the callback.
        onConfirm()
    }

    private fun ignore() { /* no-op */ }

    /**
     * Uses the same event names as showPurchaseTip, with mode- or country-specific texts. Unlike
     * that dialog, both buttons are logged, as "purchase" or "cancel".
     */
    fun showPurchaseConfirm(isMode: Boolean, onConfirm: () -> Unit) {
        val context = getActivityContext() ?: return
        val adStartTime = System.currentTimeMillis()
        val evt = if (isMode) "DLG_Purchase_Mode" else "DLG_Purchase_Country"

        AppDialogs.instance.showDialog(
            context.getString(if (isMode) R.string.purchase_mode_title else R.string.purchase_country_title),
            context.getString(if (isMode) R.string.purchase_mode_message else R.string.purchase_country_message),
            context.getString(R.string.purchase_confirm),
            false,
            { onPurchaseConfirmed(evt, onConfirm, Ref.LongRef().apply { element = adStartTime }) },
            negativeText = context.getString(R.string.purchase_cancel),
            negativeBold = false,
            onNegative = { onPurchaseCancelled(evt, Ref.LongRef().apply { element = adStartTime }) }
        )
    }

    /**
     * Shares its logging with onModePurchaseConfirmed, but takes the event name already chosen by
     * the caller.
     */
    private fun onPurchaseConfirmed(
        evt: String,
        onConfirm: () -> Unit,
        startTime: Ref.LongRef
    ) {
        val rtt = System.currentTimeMillis() - startTime.element
        AnalyticsEvents.logEventAsync(EventParams().apply {
            put("Clicked", "purchase")
            put("RTT", rtt)
        }, 3, evt)
        onConfirm()
    }

    /**
     * Logs the cancel click only and runs no callback.
     */
    private fun onPurchaseCancelled(
        evt: String,
        startTime: Ref.LongRef
    ) {
        val rtt = System.currentTimeMillis() - startTime.element
        AnalyticsEvents.logEventAsync(EventParams().apply {
            put("Clicked", "cancel")
            put("RTT", rtt)
        }, 3, evt)
    }

    fun showSwitchFailed(isMode: Boolean, onClose: () -> Unit) {
        val context = getActivityContext() ?: return
        val evt = if (isMode) "switch-mode-failed" else "switch-country-failed"

        // The "show" event is logged before the dialog is displayed.
        AppDialogs.instance.logAppDialogEvent(evt, "show")
        AppDialogs.instance.showDialog(
            context.getString(if (isMode) R.string.switch_mode_failed_title else R.string.switch_country_failed_title),
            context.getString(if (isMode) R.string.switch_mode_failed_message else R.string.switch_country_failed_message),
            context.getString(R.string.dialog_ok),
            false,
            { onSwitchFailedClosed(onClose, evt) },
            negativeText = context.getString(R.string.contact_support),
            negativeBold = false,
            onNegative = { onSwitchFailedSupport(evt, context, isMode) }
        )
    }

    /**
     * onClose runs before the "close" event is logged.
     */
    private fun onSwitchFailedClosed(onClose: () -> Unit, evt: String) {
        onClose()
        AppDialogs.instance.logAppDialogEvent(evt, "close")
    }

    /**
     * This path logs "support" and opens the support chat with prefilled text chosen by isMode.
     * onClose is not called here.
     */
    private fun onSwitchFailedSupport(evt: String, context: Context, isMode: Boolean) {
        AppDialogs.instance.logAppDialogEvent(evt, "support")
        val str = context.getString(
            if (isMode) R.string.switch_mode_failed_support_text else R.string.switch_country_failed_support_text
        )
        SupportChat.openIntercom(str)
    }

    /**
     * A stored flag per mode suppresses the tip, and in that case onDismiss is called at once with
     * no dialog. The context check comes first, so without a usable context onDismiss is not
     * called even when the flag is set.
     */
    fun showSwitchTip(isMode: Boolean, onDismiss: () -> Unit) {
        val context = getActivityContext() ?: return
        val dismissBool = if (isMode) {
            LetsApplication.kvStore.getBoolean("Never_Show_SmartMode_Tip", false)
        } else {
            LetsApplication.kvStore.getBoolean("Never_Show_GlobalMode_Tip", false)
        }
        if (dismissBool) {
            onDismiss()
            return
        }
        // Event names differ from the purchase and switch-failed dialogs and are chosen by isMode.
        val evt = if (isMode) "switch-platinum-speed" else "switch-platinum-mask"
        AppDialogs.instance.logAppDialogEvent(evt, "show")
        AppDialogs.instance.showDialog(
            context.getString(if (isMode) R.string.smart_mode_tip_title else R.string.global_mode_tip_title),
            context.getString(if (isMode) R.string.smart_mode_tip_message else R.string.global_mode_tip_message),
            context.getString(R.string.dialog_ok),
            false,
            { onTipMainClicked(evt, onDismiss) },
            negativeText = context.getString(R.string.never_show_again),
            negativeBold = false,
            onNegative = { onTipCloseClicked(isMode, evt, onDismiss) }
        )
    }

    private fun onTipMainClicked(evt: String, onDismiss: () -> Unit) {
        AppDialogs.instance.logAppDialogEvent(evt, "main")
        onDismiss()
    }

    /**
     * The never-show-again button stores the flag, so later showSwitchTip calls skip straight to
     * onDismiss. onDismiss runs after either button.
     */
    private fun onTipCloseClicked(isMode: Boolean, evt: String, onDismiss: () -> Unit) {
        if(isMode)
            LetsApplication.kvStore.putBoolean("Never_Show_SmartMode_Tip", true)
        else
            LetsApplication.kvStore.putBoolean("Never_Show_GlobalMode_Tip", true)
        AppDialogs.instance.logAppDialogEvent(evt, "close")
        onDismiss()
    }

    companion object
}
