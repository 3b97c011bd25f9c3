/*
 * Bridges RxJava into coroutines and launches fire-and-forget coroutines whose uncaught failures
 * are logged rather than crashing. launchBlock builds a new scope with the logging handler on each
 * call. subscribeAwait suspends on an Observable until its first value or error.
 */
package app.core2

import app.log.LogWriter
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

object CoroutineUtils {

val exceptionHandler: CoroutineExceptionHandler = LogExceptionHandler

private object LogExceptionHandler :
    AbstractCoroutineContextElement(CoroutineExceptionHandler),
    CoroutineExceptionHandler {
    override fun handleException(
        context: CoroutineContext,
        exception: Throwable
    ) {
        // Exceptions with a null message are dropped without a log line.
        exception.localizedMessage?.let {
            LogWriter.instance.log("App Coroutine Operation $it")
        }
    }
}

/**
 * Resumes with the first value or throws its error, calling onSubscribe or onError before
 * resuming. If the observable completes without emitting, the coroutine stays suspended until
 * cancelled.
 */
suspend fun<T> subscribeAwait(
    observable: Observable<T>,
    onSubscribe: () -> Unit,
    onError: () -> Unit
): T = suspendCancellableCoroutine { continuation ->
    var disposable: Disposable? = null

    disposable = observable.subscribe(
        {
            onSubscribe.invoke()

            // Guards against a second resume, which would throw.
            if (continuation.isActive && !continuation.isCompleted) {
                continuation.resume(it)
            }

            // Null when the value arrives during subscribe, before the assignment. The check below
            // handles that case.
            disposable?.dispose()
        },
        {
            onError.invoke()

            if (continuation.isActive && !continuation.isCompleted) {
                continuation.resumeWithException(it)
            }

            disposable?.dispose()
        }
    )

    // A value or error delivered during subscribe has already resumed the continuation.
    if (!continuation.isActive) {
        disposable?.dispose()
    }

    continuation.invokeOnCancellation {
        if (disposable?.isDisposed == false) {
            disposable?.dispose()
        }
    }
}

fun launchBlock(
    dispatcher: CoroutineDispatcher = Dispatchers.Default,
    block: suspend CoroutineScope.() -> Unit
) {
    CoroutineScope(dispatcher + exceptionHandler).launch {
        block()
    }
}
}
