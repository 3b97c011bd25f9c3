/*
 * Provides the purchase channel fragment's glue code: retry lambdas that repeat an order, payment,
 * reload or channel purchase with the same arguments, and analytics plus flow control for the
 * purchase dialog. A shared offerSupport flag alternates the dialog between a purchase path and a
 * support-chat path. Stripe's callback results are passed into RxJava emitters: a card token is
 * paired with a card Source created on the io scheduler, and a payment intent passes only when its
 * status is Succeeded. Card-token failures are logged, then either handled by the common error
 * handler or shown in the card views.
 */
package app.checkout

import analytics2.EventParams
import analytics2.EventTracker
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import com.stripe.android.ApiResultCallback
import com.stripe.android.PaymentIntentResult
import com.stripe.android.Stripe
import com.stripe.android.model.CardParams
import com.stripe.android.model.Source
import com.stripe.android.model.SourceParams
import com.stripe.android.model.StripeIntent
import com.stripe.android.model.Token
import app.core.SupportChat
import app.log.Logger2
import app.logging.PayLogger
import app.googlepay.NetworkType
import io.reactivex.rxjava3.schedulers.Schedulers
import app.pages.addTo
import world.letsgo.booster.android.R
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.pages.home.HomeActivity

fun PurchaseChannelFragment.clearLastPayChannelAndPurchase(channelId: String, channelType: Int, autoPurchase: Boolean) {
    // The stored last channel is removed only when it equals channelId ignoring case; a missing
    // stored value never matches. The purchase runs either way.
    if (LetsApplication.store.getString("user_last_use_pay_channel", null).equals(channelId, ignoreCase = true)) {
        LetsApplication.store.remove("user_last_use_pay_channel")
    }
    purchaseServicePackage(channelType, autoPurchase)
}

/**
 * The lambda captures the arguments, so a later retry repeats exactly this channel purchase.
 */
fun PurchaseChannelFragment.channelPurchaseRetry(channelId: String, channelType: Int, autoPurchase: Boolean): () -> Unit = {
    startChannelPurchase(channelId, channelType, autoPurchase)
}

fun FragmentActivity.openHomeWithSavedQrResult() {
    val context: Context = this
    val intent = Intent(context, HomeActivity::class.java)
    intent.putExtra("saveQrResult", true)
    // When no activity resolves the intent, nothing is launched, but the activity still finishes
    // below.
    if (intent.resolveActivity(context.packageManager) != null) {
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            // Launch failures are ignored; the activity is finished either way.
        }
    }
    // The activity finishes whether the launch succeeded, failed or was skipped.
    finish()
}

fun FragmentActivity.openHomeAndFinish() {
    val context: Context = this
    val intent = Intent(context, HomeActivity::class.java)
    // Same flow as openHomeWithSavedQrResult, but without the saveQrResult extra.
    if (intent.resolveActivity(context.packageManager) != null) {
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            // Launch failures are ignored; the activity is finished either way.
        }
    }
    finish()
}

fun PurchaseChannelFragment.reloadDataRetry(stamp: Long, first: String, second: String, third: String): () -> Unit = {
    reloadData(stamp, first, second, third)
}

fun PurchaseChannelFragment.showRefreshingOnSubscribe(quiet: Boolean) {
    // Quiet loads skip the spinner, and it is also skipped when listBinding is null.
    if (!quiet) {
        val refreshLayout = listBinding?.refreshLayout
        if (refreshLayout != null) {
            refreshLayout.isRefreshing = true
        }
    }
}

fun PurchaseChannelFragment.onPurchaseDialogConfirm(shownAt: Long) {
    // RTT is the time the dialog was open, for example shownAt 1000 and now 3500 gives 2500 ms.
    // The support branch logs under DLG_Purchase_Intercom, and the other branch logs under
    // DLG_Purchase_Cancel even though the click is "purchase".
    if (offerSupport) {
        val eventParams = EventParams()
        eventParams.put("Clicked", "intercom")
        eventParams.put("RTT", System.currentTimeMillis() - shownAt)
        val destination = destination
        if (destination != null) {
            eventParams.put("destination", destination)
        }
        EventTracker.trackEvent(eventParams, 3, "DLG_Purchase_Intercom")
    } else {
        val eventParams = EventParams()
        eventParams.put("Clicked", "purchase")
        eventParams.put("RTT", System.currentTimeMillis() - shownAt)
        val destination = destination
        if (destination != null) {
            eventParams.put("destination", destination)
        }
        EventTracker.trackEvent(eventParams, 3, "DLG_Purchase_Cancel")
    }
    // The branch is chosen from the flag as it was when the dialog was shown. The support path
    // clears the flag and opens the chat. The purchase path sets the flag, so the next confirm
    // offers support, and restores the saved last channel.
    if (offerSupport) {
        offerSupport = false
        SupportChat.openIntercom()
    } else {
        offerSupport = true
        val lastChannel = LetsApplication.store.getString("user_last_use_pay_channel", "")
        if (lastChannel != null) {
            restoreLastChannel(lastChannel)
        }
    }
}

fun PurchaseChannelFragment.orderRetry(first: String, second: String, third: String, fourth: String): () -> Unit = {
    createOrder(first, second, third, fourth)
}

fun PurchaseChannelFragment.onPurchaseDialogCancel(shownAt: Long) {
    // Both branches log a "cancel" click. Only the support branch clears the flag; the purchase
    // branch leaves it false.
    if (offerSupport) {
        val eventParams = EventParams()
        eventParams.put("Clicked", "cancel")
        eventParams.put("RTT", System.currentTimeMillis() - shownAt)
        val destination = destination
        if (destination != null) {
            eventParams.put("destination", destination)
        }
        EventTracker.trackEvent(eventParams, 3, "DLG_Purchase_Intercom")
        offerSupport = false
    } else {
        val eventParams = EventParams()
        eventParams.put("Clicked", "cancel")
        eventParams.put("RTT", System.currentTimeMillis() - shownAt)
        val destination = destination
        if (destination != null) {
            eventParams.put("destination", destination)
        }
        EventTracker.trackEvent(eventParams, 3, "DLG_Purchase_Cancel")
    }
}

fun logGooglePayConsumeError(e: Throwable) {
    // The message is tagged "GooglePay" and prefixed with "Consume".
    val message = PayLogger.instance.formatPayException("GooglePay", "Consume " + e.message)
    Logger2.instance.log(message)
}

fun PurchaseChannelFragment.onPaymentLoadError(showFailedState: Boolean, error: Throwable) {
    // The failed state (-1) is set only on request. The common error handler always runs, and its
    // retry reloads the payment with (true, false).
    if (showFailedState) {
        setLoading(-1)
    }
    handleCommonError(error, true, onRetry = { refreshPayment(true, false) })
}

/**
 * The selected channel is read when the retry runs, not when the lambda is created; with no
 * selected channel, cid falls back to "".
 */
fun PurchaseChannelFragment.paymentRequestRetry(): () -> Unit = {
    val payChannel = selectedPayChannel.toString()
    val channelId = selectedChannel?.cid ?: ""
    requestPayment(payChannel, channelId)
}

fun PurchaseChannelFragment.cardTokenCallback(
    emitter: ObservableEmitter<Pair<Token, Source>>,
    card: CardParams,
    stripe: Stripe
): ApiResultCallback<Token> = object : ApiResultCallback<Token> {
    // The token alone is not emitted. A Source is created synchronously on the io scheduler, and
    // the pair is emitted only when both exist.
    override fun onSuccess(result: Token) {
        // The card source is created synchronously off the main thread, then paired with the token.
        Observable.create<Source> { sourceEmitter ->
            val source = stripe.createSourceSynchronous(SourceParams.createCardParams(card))
            if (source != null) {
                sourceEmitter.onNext(source)
                sourceEmitter.onComplete()
            } else {
                // A null source becomes an error with the message "null". The onComplete that
                // follows a terminal onError has no effect in RxJava.
                sourceEmitter.onError(Throwable("null"))
                sourceEmitter.onComplete()
            }
        }.subscribeOn(Schedulers.io())
            .subscribe(
                { source ->
                    emitter.onNext(Pair(result, source))
                    emitter.onComplete()
                },
                { e ->
                    emitter.onError(e)
                    emitter.onComplete()
                }
            )
            .addTo(autoDisposable)
    }

    override fun onError(e: Exception) {
        emitter.onError(e)
        emitter.onComplete()
    }
}

fun paymentIntentCallback(emitter: ObservableEmitter<PaymentIntentResult>): ApiResultCallback<PaymentIntentResult> =
    object : ApiResultCallback<PaymentIntentResult> {
        override fun onSuccess(result: PaymentIntentResult) {
            val status = result.intent.status
            // Any status other than Succeeded becomes an error whose message is the status name,
            // so callers see no result for incomplete payments.
            if (status == StripeIntent.Status.Succeeded) {
                emitter.onNext(result)
                emitter.onComplete()
            } else {
                emitter.onError(Throwable(status.toString()))
                emitter.onComplete()
            }
        }

        override fun onError(e: Exception) {
            emitter.onError(e)
            emitter.onComplete()
        }
    }

fun PurchaseChannelFragment.onCardTokenCreated(token: Pair<Token, Source>) {
    // The success is reported before paying with the card channel and the token/source pair.
    reportCardTokenResult("Success")
    payWithCard(cardPayChannel.toString(), token)
}

fun PurchaseChannelFragment.paymentSubmitRetry(first: String, second: String): () -> Unit = {
    submitPayment(first, second)
}

fun resetPaymentStateOnError(e: Throwable) {
    // The error is ignored; any failure just resets NetworkType.
    NetworkType.reset()
}

fun PurchaseChannelFragment.onCardTokenError(error: Throwable) {
    val message = PayLogger.instance.formatPayException("Stripe", "Create Card Token " + error.message)
    Logger2.instance.log(message)
    // The card views change only when the common handler does not handle the error. A non-null
    // message shows a fixed string resource and restyles the views; a null message falls back to
    // showError. Both unhandled cases report "sys-error".
    if (!handleCommonError(error, false, onRetry = {})) {
        if (error.message != null) {
            cardErrorView?.setText(LetsApplication.instance.getString(R.string.c5))
            cardErrorView?.setTextColor(ContextCompat.getColor(LetsApplication.instance, R.color.i))
            cardConfirmView?.background = ContextCompat.getDrawable(LetsApplication.instance, R.drawable.f0)
        } else {
            showError(error)
        }
        reportCardTokenResult("sys-error")
    }
}
