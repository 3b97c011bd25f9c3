/*
 * Tracks one dialog through a weak reference and coordinates it with ApiNotificationManager's
 * queue of notifications. show decides whether a new dialog may replace the current one or must
 * yield to it, dismiss tears down both the manager's dialogs and the held dialog, and release
 * drops the reference and lets the manager resume. Because the reference is weak, the holder never
 * keeps a dialog, or the Activity behind it, alive.
 */
package app.core

import android.app.Dialog
import java.lang.ref.WeakReference
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.dialog.ApiNotificationManager
import world.letsgo.booster.android.pages.base.BaseSwipeBackActivity

class DialogHolder {
    /**
     * Null when nothing is held; it may also wrap null, or a dialog already collected, so every
     * read goes through get().
     */
    private var dialogRef: WeakReference<Dialog?>? = null
    @JvmOverloads
    fun release(resetStatus: Boolean = true) {
        if (dialogRef != null) {
            dialogRef!!.clear()
            dialogRef = null
        }
        if (!ApiNotificationManager.instance.isPaused) {
            ApiNotificationManager.instance.retryShowAll()
        } else if (resetStatus) {
            ApiNotificationManager.instance.isPaused = false
        }
    }

    fun isShowing(): Boolean {
        // False when no reference is held, when the dialog has been collected, or when it exists
        // but is hidden.
        val dialog = if (dialogRef == null) null else dialogRef!!.get()
        return dialog != null && dialog.isShowing
    }

    fun dismiss() {
        // Clears the manager's dialogs first, then any fragment dialog tagged "ApiStandardDialog"
        // on the current activity, but only when a held dialog still exists and that activity is a
        // BaseSwipeBackActivity.
        ApiNotificationManager.instance.dismissAll()
        if (dialogRef != null) {
            val dialog = dialogRef!!.get()
            if (dialog != null) {
                val activityWeakReference = LetsApplication.instance.currentActivityRef
                if (activityWeakReference != null) {
                    val activity = activityWeakReference.get()
                    if (activity != null && activity is BaseSwipeBackActivity) {
                        FragmentHelper.dismissDialog(activity, "ApiStandardDialog")
                    }
                }
                val window = dialog.window
                // Dismissing a dialog whose decor view is not attached to a window can throw, so a
                // detached dialog is only forgotten, not dismissed.
                if (window != null && window.decorView != null && window.decorView.isAttachedToWindow) {
                    // Removing the listener first keeps a listener the caller set from running for
                    // this programmatic dismissal.
                    dialog.setOnDismissListener(null)
                    dialog.dismiss()
                }
            }
        }
        if (dialogRef != null) {
            dialogRef!!.clear()
            dialogRef = null
        }
    }

    @JvmOverloads
    fun show(dialog : Dialog? = null, canCoverOldDialog: Boolean = false, isAsyncShow: Boolean = false, showOperate: () -> Unit) {
        var canShow = true
        val hasDialog = ApiNotificationManager.instance.hasCurrentDialog()
        // Covering needs both the flag and an existing manager dialog; with the flag but no
        // manager dialog, the call falls through to the isShowing check like a normal call.
        if (canCoverOldDialog && hasDialog) {
            dismiss()
        } else if (isShowing()) {
            canShow = false
        }
        if (canShow) {
            dialogRef = WeakReference<Dialog?>(dialog)
            if (!isAsyncShow) {
                val strongRef = dialogRef!!.get()
                // showOperate runs just before show() and only if the dialog is not already
                // visible, so it never runs for a dialog that is not shown.
                if (strongRef != null && !strongRef.isShowing) {
                    showOperate()
                    strongRef.show()
                }
            }
        }
    }
}
