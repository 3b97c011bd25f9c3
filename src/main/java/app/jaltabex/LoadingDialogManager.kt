package app.jaltabex

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.ObservableTransformer
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.schedulers.Schedulers
import world.letsgo.booster.android.R
import world.letsgo.booster.android.application.LetsApplication
import java.lang.ref.WeakReference

/**
 * The blocking loading dialog shown over the current activity while a request runs, and the
 * schedulers the requests run on. One loading dialog at a time: showLoading while one is up does
 * nothing.
 */
object LoadingDialogManager {

    private var loadingRef: WeakReference<Dialog>? = null

    /** The scheduler the requests are subscribed on. */
    val scheduler: Scheduler
        get() = Schedulers.io()

    /** Subscribes on the io scheduler and delivers on the main thread. */
    object IoScheduler {
        fun <T : Any> transformer(): ObservableTransformer<T, T> = ObservableTransformer { upstream ->
            upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
        }
    }

    /**
     * Shows the loading dialog when the stream is subscribed and dismisses it when the stream ends,
     * fails or is disposed.
     */
    fun <T : Any> loadingTransformer(): ObservableTransformer<T, T> = ObservableTransformer { upstream ->
        upstream
            .doOnSubscribe { showLoading() }
            .subscribeOn(AndroidSchedulers.mainThread())
            .doFinally { dismissLoading() }
    }

    /** The loading dialog now held, if any. */
    fun loadingDialogRef(): WeakReference<Dialog>? = loadingRef

    /**
     * Shows a non-cancelable loading dialog on the current activity. Nothing happens without a live
     * current activity or while a loading dialog is already showing.
     */
    fun showLoading() {
        if (loadingRef?.get()?.isShowing == true) return
        val activity = LetsApplication.instance.currentActivityRef?.get() ?: return
        if (activity.isFinishing || activity.isDestroyed) return
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_loading)
        dialog.setCancelable(false)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setDimAmount(0.1f)
        loadingRef = WeakReference(dialog)
        dialog.show()
    }

    /** Dismisses the loading dialog if one is showing and forgets it. */
    fun dismissLoading() {
        val dialog = loadingRef?.get()
        loadingRef = null
        if (dialog != null && dialog.isShowing) {
            val window = dialog.window
            // A dialog whose window has left the screen (its activity is gone) cannot be dismissed.
            if (window != null && window.decorView.isAttachedToWindow) {
                dialog.dismiss()
            }
        }
    }
}
