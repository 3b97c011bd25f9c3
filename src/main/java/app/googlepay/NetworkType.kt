package app.googlepay

import android.app.Dialog
import app.jaltabex.LoadingDialogManager
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.ObservableTransformer
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.schedulers.Schedulers
import java.lang.ref.WeakReference

/**
 * Threading for the pages' requests (work on io, results on the main thread) and the loading
 * dialog shown over the current activity while a request or a line switch is in flight, under the
 * names the pages of this version use. The dialog itself is LoadingDialogManager's, so the app
 * has one loading dialog whichever version's page shows it.
 */
object NetworkType {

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

    // The loading dialog now held, if any
    fun loadingDialogRef(): WeakReference<Dialog>? = LoadingDialogManager.loadingDialogRef()

    // Shows the loading dialog over the current activity unless one is already showing
    fun showLoading() = LoadingDialogManager.showLoading()

    fun hideLoading() = LoadingDialogManager.dismissLoading()

    // A line or mode switch is under way: the loading dialog stays up until its result arrives
    fun restartNetwork() = showLoading()

    // The switch result has arrived
    fun clearPending() = hideLoading()

    // A payment result has arrived
    fun reset() = hideLoading()
}
