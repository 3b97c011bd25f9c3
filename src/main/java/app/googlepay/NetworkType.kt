package app.googlepay

import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.ObservableTransformer
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.schedulers.Schedulers
import world.letsgo.booster.android.R
import world.letsgo.booster.android.application.LetsApplication
import java.lang.ref.WeakReference

/**
 * Threading for the pages' requests (work on io, results on the main thread) and the loading
 * dialog shown over the current activity while a request or a line switch is in flight. The
 * dialog is held weakly, so a finished activity does not keep it alive.
 */
object NetworkType {

    private var loadingDialog: WeakReference<Dialog>? = null

    // The request runs on io and its results arrive on the main thread
    fun <T : Any> schedulers(): ObservableTransformer<T, T> = ObservableTransformer { upstream ->
        upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    // As schedulers(), with the loading dialog shown from subscription until the request ends
    fun <T : Any> loadingTransformer(): ObservableTransformer<T, T> = ObservableTransformer { upstream ->
        upstream.compose(schedulers<T>())
            .doOnSubscribe { showLoading() }
            .doFinally { hideLoading() }
    }

    fun <T : Any> transformer(): ObservableTransformer<T, T> = loadingTransformer()

    fun <T : Any> applyTransformer(): ObservableTransformer<T, T> = loadingTransformer()

    fun <T : Any> current(): ObservableTransformer<T, T> = loadingTransformer()

    fun <T : Any> ioScheduler(): ObservableTransformer<T, T> = schedulers()

    fun mainThread(): Scheduler = AndroidSchedulers.mainThread()

    // The loading dialog shown last, or null when none was shown since the last hide
    fun loadingDialogRef(): WeakReference<Dialog>? = loadingDialog

    /**
     * Shows the loading dialog over the current activity, unless one is already showing or there
     * is no live activity. Runs on the main thread.
     */
    fun showLoading() {
        val activity = LetsApplication.instance.currentActivityRef?.get() ?: return
        if (activity.isFinishing) return
        if (loadingDialog?.get()?.isShowing == true) return
        val dialog = Dialog(activity)
        // Window.FEATURE_NO_TITLE, requested before setContentView
        dialog.requestWindowFeature(1)
        dialog.setContentView(R.layout.dialog_loading)
        dialog.setCancelable(false)
        dialog.window?.setBackgroundDrawable(ColorDrawable(0))
        dialog.window?.setDimAmount(0.1f)
        loadingDialog = WeakReference(dialog)
        dialog.show()
    }

    fun hideLoading() {
        val dialog = loadingDialog?.get()
        loadingDialog = null
        if (dialog != null && dialog.isShowing) {
            try {
                dialog.dismiss()
            } catch (e: IllegalArgumentException) {
                // The dialog's window is already gone with its activity
            }
        }
    }

    // A line or mode switch is under way: the loading dialog stays up until its result arrives
    fun restartNetwork() = showLoading()

    // The switch result has arrived
    fun clearPending() = hideLoading()

    // A payment result has arrived
    fun reset() = hideLoading()
}
