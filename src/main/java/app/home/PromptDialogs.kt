/*
 * Shows prompt dialogs through AppDialogs.instance.showMessageDialog and routes each dialog's two
 * callbacks either to analytics or to caller-supplied actions. setContext must run first, because
 * every show method reads the weakly held application context and does nothing when it is unset or
 * collected. Dialogs keyed sdk- log a show event before displaying and a further event from their
 * callbacks. The remaining dialogs only forward callbacks to caller actions or ignore them.
 */
package app.home

import android.content.Context
import app.core.SupportChat
import app.dialog.AppDialogs
import java.lang.ref.WeakReference
import world.letsgo.booster.android.R

object PromptDialogs {
    /**
     * Only the application context is ever stored, and only weakly, so no screen is held here. The
     * field stays null until setContext runs.
     */
    private var contextRef: WeakReference<Context>? = null

    fun setContext(context: Context) {
        contextRef = WeakReference(context.applicationContext)
    }

    fun showAccountAbnormalDialog(positiveAction: () -> Unit) {
        // When the context is missing, nothing is shown or logged, and the caller gets no signal
        // that the dialog was skipped.
        contextRef?.get()?.let { context ->
            AppDialogs.instance.logAppDialogEvent("sdk-account-abnormal", "show")
            // Every dialog here passes the same order: three strings, a flag, the first callback,
            // a flag, a second label, a flag and the second callback.
            AppDialogs.instance.showMessageDialog(
                context.getString(R.string.k1),
                context.getString(R.string.H),
                context.getString(R.string.v0),
                false,
                {
                    // The lambda captures context so the support-chat string can be resolved when
                    // the callback fires.
                    onAccountAbnormalPositive(context, positiveAction)
                },
                false,
                context.getString(R.string.c0),
                false,
                {
                    onAccountAbnormalClosed()
                }
            )
        }
    }

    /**
     * Logs main before opening the support chat with string K, then runs the caller's action last,
     * after the chat has been requested.
     */
    private fun onAccountAbnormalPositive(context: Context, callback: () -> Unit) {
        AppDialogs.instance.logAppDialogEvent("sdk-account-abnormal", "main")
        SupportChat.openIntercom(context.getString(R.string.K))
        callback()
    }

    private fun onAccountAbnormalClosed() {
        AppDialogs.instance.logAppDialogEvent("sdk-account-abnormal", "close")
    }

    /**
     * Same layout as the account dialog, but the first callback only logs main and runs the
     * caller's action, with no support chat.
     */
    fun showNodeUnrespondDialog(positiveAction: () -> Unit) {
        contextRef?.get()?.let { context ->
            AppDialogs.instance.logAppDialogEvent("sdk-node-unrespond", "show")
            AppDialogs.instance.showMessageDialog(
                context.getString(R.string.k1),
                context.getString(R.string.V0),
                context.getString(R.string.g0),
                false,
                {
                    trackNodeUnrespondPositive(positiveAction)
                },
                false,
                context.getString(R.string.c0),
                false,
                {
                    trackNodeUnrespondClose()
                }
            )
        }
    }

    private fun trackNodeUnrespondPositive(callback: () -> Unit) {
        AppDialogs.instance.logAppDialogEvent("sdk-node-unrespond", "main")
        callback()
    }

    private fun trackNodeUnrespondClose() {
        AppDialogs.instance.logAppDialogEvent("sdk-node-unrespond", "close")
    }

    /**
     * emulate selects both the event key and the message, which keeps analytics for the emulate
     * case separate from the plain error case.
     */
    fun showSystemErrorDialog(emulate: Boolean) {
        contextRef?.get()?.let { context ->
            val eventName = if (emulate) "sdk-system-emulate" else "sdk-system-error"
            AppDialogs.instance.logAppDialogEvent(eventName, "show")
            AppDialogs.instance.showMessageDialog(
                context.resources.getString(R.string.k1),
                if (emulate) {
                    context.resources.getString(R.string.M0)
                } else {
                    context.resources.getString(R.string.J)
                },
                context.resources.getString(R.string.r0),
                false,
                {
                    // In this dialog the first callback logs close under the chosen key and the
                    // second does nothing, so no main event is logged.
                    trackDialogClose(eventName)
                },
                false,
                null,
                false,
                {
                    ignoreSystemErrorOk()
                }
            )
        }
    }

    private fun ignoreSystemErrorOk() {
    }

    private fun trackDialogClose(eventName: String) {
        AppDialogs.instance.logAppDialogEvent(eventName, "close")
    }

    /**
     * Like the account dialog, the first callback opens the support chat, here with string L, but
     * no caller action is run.
     */
    fun showAppExceptionDialog() {
        contextRef?.get()?.let { context ->
            AppDialogs.instance.logAppDialogEvent("sdk-application-exception", "show")
            AppDialogs.instance.showMessageDialog(
                context.getString(R.string.k1),
                context.getString(R.string.I),
                context.getString(R.string.i0),
                false,
                {
                    onAppExceptionPositive(context)
                },
                false,
                context.getString(R.string.c0),
                false,
                {
                    onAppExceptionClose()
                }
            )
        }
    }

    private fun onAppExceptionPositive(context: Context) {
        AppDialogs.instance.logAppDialogEvent("sdk-application-exception", "main")
        SupportChat.openIntercom(context.getString(R.string.L))
    }

    private fun onAppExceptionClose() {
        AppDialogs.instance.logAppDialogEvent("sdk-application-exception", "close")
    }

    /**
     * This dialog has no analytics key, and both callbacks are empty.
     */
    fun showRetryDialog() {
        contextRef?.get()?.let { context ->
            AppDialogs.instance.showMessageDialog(
                context.getString(R.string.r1),
                context.getString(R.string.W0),
                context.getString(R.string.r0),
                false,
                {
                    ignoreRetryPositive()
                },
                false,
                null,
                false,
                {
                    ignoreRetryNegative()
                }
            )
        }
    }

    private fun ignoreRetryPositive() {
    }

    private fun ignoreRetryNegative() {
    }

    /**
     * Only the first callback reaches positiveAction. The second label reuses the c0 string of the
     * keyed dialogs, and its callback does nothing.
     */
    fun showConfirmRetryDialog(positiveAction: () -> Unit) {
        contextRef?.get()?.let { context ->
            AppDialogs.instance.showMessageDialog(
                context.getString(R.string.f2),
                context.getString(R.string.I0),
                context.getString(R.string.D0),
                false,
                {
                    runConfirmPositive(positiveAction)
                },
                false,
                context.getString(R.string.c0),
                false,
                {
                    ignoreConfirmNegative()
                }
            )
        }
    }

    /**
     * Invokes the action directly, with no logging around it.
     */
    private fun runConfirmPositive(callback: () -> Unit) {
        callback()
    }

    private fun ignoreConfirmNegative() {
    }

    /**
     * Informational only: no key, no caller action, and a null second label.
     */
    fun showSimpleDialog() {
        contextRef?.get()?.let { context ->
            AppDialogs.instance.showMessageDialog(
                context.getString(R.string.R1),
                context.getString(R.string.h1),
                context.getString(R.string.u0),
                false,
                {
                    ignoreSimplePositive()
                },
                false,
                null,
                false,
                {
                    ignoreSimpleNegative()
                }
            )
        }
    }

    private fun ignoreSimplePositive() {
    }

    private fun ignoreSimpleNegative() {
    }

    /**
     * emulate swaps both the title and message strings. Only the first callback runs
     * positiveAction.
     */
    fun showPermissionDialog(emulate: Boolean, positiveAction: () -> Unit) {
        contextRef?.get()?.let { context ->
            AppDialogs.instance.showMessageDialog(
                if (emulate) {
                    context.resources.getString(R.string.Q1)
                } else {
                    context.getString(R.string.P1)
                },
                if (emulate) {
                    context.getString(R.string.K0)
                } else {
                    context.getString(R.string.J0)
                },
                context.getString(R.string.w0),
                false,
                {
                    runPermissionPositive(positiveAction)
                },
                false,
                null,
                false,
                {
                    ignorePermissionNegative()
                }
            )
        }
    }

    private fun runPermissionPositive(callback: () -> Unit) {
        callback()
    }

    private fun ignorePermissionNegative() {
    }

    fun showBracketedDialog(positiveAction: () -> Unit, nodeName: String?) {
        contextRef?.get()?.let { context ->
            AppDialogs.instance.showMessageDialog(
                context.getString(R.string.T1) + if (nodeName == null) "" else "[$nodeName]",
                context.getString(R.string.T0),
                context.getString(R.string.T1),
                false,
                {
                    runBracketedPositive(positiveAction)
                },
                false,
                context.getString(R.string.c0),
                false,
                {
                    ignoreBracketedNegative()
                }
            )
        }
    }

    private fun runBracketedPositive(callback: () -> Unit) {
        callback()
    }

    private fun ignoreBracketedNegative() {
    }

    /**
     * Passes a null second label, and only the first callback runs the caller's action.
     */
    fun showOneButtonDialog(positiveAction: () -> Unit) {
        contextRef?.get()?.let { context ->
            AppDialogs.instance.showMessageDialog(
                context.getString(R.string.f2),
                context.getString(R.string.q1),
                context.getString(R.string.A),
                false,
                {
                    runOneButtonPositive(positiveAction)
                },
                false,
                null,
                false,
                {
                    ignoreOneButtonNegative()
                }
            )
        }
    }

    private fun runOneButtonPositive(callback: () -> Unit) {
        callback()
    }

    private fun ignoreOneButtonNegative() {
    }

    /**
     * Same shape as the one-button dialog but with the m2, l2 and a0 strings.
     */
    fun showConfirmOnlyDialog(positiveAction: () -> Unit) {
        contextRef?.get()?.let { context ->
            AppDialogs.instance.showMessageDialog(
                context.getString(R.string.m2),
                context.getString(R.string.l2),
                context.getString(R.string.a0),
                false,
                {
                    runConfirmOnlyPositive(positiveAction)
                },
                false,
                null,
                false,
                {
                    ignoreConfirmOnlyNegative()
                }
            )
        }
    }

    private fun runConfirmOnlyPositive(callback: () -> Unit) {
        callback()
    }

    private fun ignoreConfirmOnlyNegative() {
    }

    /**
     * The only dialog here that forwards both callbacks to caller actions, so negativeAction runs
     * from the second callback.
     */
    fun showTwoButtonDialog(positiveAction: () -> Unit, negativeAction: () -> Unit) {
        contextRef?.get()?.let { context ->
            AppDialogs.instance.showMessageDialog(
                context.getString(R.string.X1),
                context.getString(R.string.e1),
                context.getString(R.string.b0),
                false,
                {
                    runBindingPositive(positiveAction)
                },
                false,
                context.getString(R.string.c0),
                false,
                {
                    runBindingNegative(negativeAction)
                }
            )
        }
    }

    private fun runBindingPositive(callback: () -> Unit) {
        callback()
    }

    private fun runBindingNegative(callback: () -> Unit) {
        callback()
    }
}
