/*
 * Requests a payment session from the repository for the request's cid, sid and optional
 * productId, and maps the result into a single BuyResponse. The response holds the bill id and
 * three fields read from the result's JSON extension. The create block runs on the IO scheduler,
 * and delivery happens on the Android main thread. Side-effect operators report the outcome to
 * EventTracker: a success event for the emitted response, or an error event with the formatted
 * error. Both events carry elapsed times measured from the timestamps in the request.
 */
package app.usecase

import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import analytics2.EventParams
import analytics2.EventTracker
import io.reactivex.rxjava3.core.Observable
import errors.ErrorFormatter
import account.repository.PayPerDataRepository
import account.repository.StripePayResponseValue

class StripeOrderUseCase(private val payPerDataRepository: PayPerDataRepository) {

    /**
     * Besides the ids passed to fetchSession, this carries the origin label and two start
     * timestamps in milliseconds, as compared with System.currentTimeMillis; these three are read
     * only when building the analytics events.
     */
    class BuyRequestValues constructor(
        var mFireBaseFromIntent: String,
        var startTime: Long,
        var startRtt: Long,
        var cid: String,
        var sid: String,
        var productId: String?
    )

    class BuyResponse constructor(
        var orderId: String?,
        var publishKey: String?,
        var clientSecret: String?,
        var source: String?
    )

    fun execute(requestValues: BuyRequestValues): Observable<BuyResponse> {
        return Observable.create<BuyResponse> { emitter ->
            payPerDataRepository.fetchSession(
                requestValues.cid,
                requestValues.sid,
                requestValues.productId
            ).subscribe(
                { value: StripePayResponseValue ->
                    val publishKey = value.extension?.optString("publish_key")
                    // These fields are null only when extension itself is null; a key missing from
                    // a present extension yields optString's default value instead of null.
                    val clientSecret = value.extension?.optString("client_secret")
                    val sourceString = value.extension?.optString("source")
                    emitter.onNext(
                        BuyResponse(
                            orderId = value.billId,
                            publishKey,
                            clientSecret,
                            sourceString
                        )
                    )
                    emitter.onComplete()
                },
                { throwable ->
                    emitter.onError(throwable)
                    emitter.onComplete()
                }
            )
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
            }
            // report a successful buy
            .doOnNext {
                // Time and RTT are both elapsed milliseconds from their start timestamps to now;
                // for example, a startTime taken 1500 ms before this callback gives Time = 1500.
                val otherProperties = EventParams()
                otherProperties.put(
                    "Time",
                    System.currentTimeMillis() - requestValues.startTime
                )
                otherProperties.put("origin", requestValues.mFireBaseFromIntent)
                otherProperties.put("destination", "stripe")
                otherProperties.put(
                    "RTT",
                    System.currentTimeMillis() - requestValues.startRtt
                )
                otherProperties.put("Result", "Success")

                EventTracker.trackEvent(
                    otherProperties,
                    3,
                    "API_SUCCESS_BUY"
                )
            }
            // report a failed buy
            .doOnError { error ->
                val otherProperties = EventParams()
                otherProperties.put(
                    "Time",
                    System.currentTimeMillis() - requestValues.startTime
                )
                otherProperties.put("origin", requestValues.mFireBaseFromIntent)
                otherProperties.put("destination", "alipay")
                otherProperties.put(
                    "RTT",
                    System.currentTimeMillis() - requestValues.startRtt
                )
                // The Result entry embeds ErrorFormatter's text for the throwable, so the error
                // event records why the request failed.
                otherProperties.put("Result", "Error: ${ErrorFormatter.format(error)}")

                EventTracker.trackEvent(
                    otherProperties,
                    3,
                    "API_ERROR_BUY"
                )
            }
    }

}
