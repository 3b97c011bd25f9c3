/*
 * Presents a card-entry form, turns the entered card into a Stripe token plus a card source, and
 * hands both to the promotion service, closing the host activity with RESULT_OK on success.
 * initView reads the channel id, publishable key and a union-pay flag from the activity's intent.
 * It also wires text watchers that note whether anything was typed and that block the submit
 * button for numbers beginning with "62" unless union-pay is allowed. Tapping submit runs
 * submitCard, whose result feeds submitTokenRequest, while leaving through the toolbar runs
 * checkCardInput first. The cardEdited and cardValidated flags are shared by the watchers,
 * submitCard and checkCardInput so that trackResult can report how far the user got.
 */
package app.payment

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import analytics.AnalyticsEvents
import analytics.EventParams
import app.binding.StripeCardInputBinding
import app.util.UiHelper
import app.pages.BasePageFragment
import app.pages.addTo
import app.di.AppContainer
import app.log.LogWriter
import app.logging.PayLogger
import app.jaltabex.LoadingDialogManager
import app.state.GlobalState
import app.usecase.CardTokenUseCase
import io.reactivex.rxjava3.schedulers.Schedulers
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer
import androidx.core.content.ContextCompat
import com.stripe.android.ApiResultCallback
import com.stripe.android.PaymentConfiguration
import com.stripe.android.Stripe
import com.stripe.android.exception.CardException
import com.stripe.android.model.Source
import com.stripe.android.model.SourceParams
import com.stripe.android.model.Token
import world.letsgo.booster.android.R
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.dialog.ApiNotificationManager
import world.letsgo.booster.android.pages.base.BaseSwipeBackActivity

class StripePurchaseFragment : BasePageFragment(), View.OnClickListener {
    
    var binding: StripeCardInputBinding? = null
    /**
     * Filled from the "Stripe-Cid" intent extra in initView and sent as the pid of
     * submitTokenRequest; it stays null if the extra is absent.
     */
    var cid: String? = null
    /**
     * Read from "Stripe-Support-UnionPay", false when missing; while false, card numbers starting
     * with "62" make submit unclickable and show the union-pay hint.
     */
    var unionPay = false
    /**
     * Filled from "Stripe-Key" in initView; submitCard builds its Stripe client from it and fails
     * the stream with an error when it is null.
     */
    var key: String? = null
    /**
     * Set true only in submitCard once the form passes validation, and never reset; checkCardInput
     * uses it to single out a valid card that was never submitted.
     */
    var cardValidated: Boolean = false
    /**
     * Set by any of the three watchers when their field holds text, and cleared by checkCardInput,
     * so a second exit without further typing reports "empty".
     */
    var cardEdited: Boolean = false
    override fun getLogTag(): String = "purchase-channel-stripe"
    
    /**
     * Sends one "Stripe_SDK" analytics event with the outcome label, the milliseconds elapsed
     * since GlobalState.duration, the "stripe" destination and an "origin" entry only when
     * GlobalState.token is set. The labels used here are "Success", "sys-error", "only-card",
     * "invalid" and "empty".
     */
    fun trackResult(result: String) {
        val params = EventParams()
        params.put("Time", System.currentTimeMillis() - GlobalState.duration)
        GlobalState.token?.let {
            params.put("origin", it)
        }
        params.put("destination", "stripe")
        params.put("Result", result)
        
        AnalyticsEvents.logEventAsync(params, 3, "Stripe_SDK")
    }
    
    override fun initView(view: View, savedInstanceState: Bundle?) {
        binding?.let { ib ->
            (requireActivity() as BaseSwipeBackActivity).setSupportActionBar(ib.toolbar)
            (requireActivity() as BaseSwipeBackActivity).supportActionBar?.let {
                it.setDisplayHomeAsUpEnabled(true)
                // The elevation is given as 4 dp, converted to pixels for the current display.
                it.setElevation(UiHelper.dpToPx(requireContext(), 4f))
            }
            ib.toolbar.setNavigationOnClickListener {
                // Records how far the user got before the activity is finished and the form goes
                // away.
                checkCardInput()
                requireActivity().finish()
            }
            // Reading the extras here means cid, key and unionPay keep their null or false
            // defaults if the activity was started without them.
            activity?.intent?.let {
                cid = it.getStringExtra("Stripe-Cid")
                key = it.getStringExtra("Stripe-Key")
                unionPay = it.getBooleanExtra("Stripe-Support-UnionPay", false)
            }
            
            ib.toolbarInclude.cardWidget.setCardNumberTextWatcher(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // Every watcher returns early when isAttached is false, so no state or view
                    // changes happen then.
                    if (!isAttached) return
                    // An empty field changes nothing, so the button keeps the state its last
                    // non-empty text gave it; clearing "6212" in a single edit therefore leaves
                    // submit unclickable.
                    if (!TextUtils.isEmpty(s)) {
                        if (cardEdited.not()) cardEdited = true
                        
                        val button: Button = ib.toolbarInclude.submitButton
                        // Example: with unionPay false, "4242" takes the else branch and
                        // re-enables the button, while "6211" sets the k4 text and makes it
                        // unclickable; with unionPay true every number takes the else branch.
                        if (!unionPay && s.toString().startsWith("62", true)) {
                            button.text = LetsApplication.getInstance().getString(R.string.k4)
                            button.isClickable = false
                            button.setBackgroundColor(
                                ContextCompat.getColor(
                                    LetsApplication.getInstance(),
                                    R.color.b
                                )
                            )
                        } else {
                            button.text = LetsApplication.getInstance().getString(R.string.j4)
                            button.isClickable = true
                            button.setBackgroundColor(
                                ContextCompat.getColor(
                                    LetsApplication.getInstance(),
                                    R.color.f
                                )
                            )
                        }
                    }
                }
                
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                
                // Handles only the hint line: it shows the union-pay hint for a blocked prefix and
                // otherwise hides the message and icon, which also clears an error left there by
                // submitCard.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    if (!isAttached) return
                    if (s.toString().startsWith("62", true) && unionPay.not()) {
                        showUnionPayHint()
                    } else {
                        binding?.let { binding ->
                            binding.toolbarInclude.run {
                                // INVISIBLE rather than GONE keeps the space of the message and
                                // icon in the layout, so the form does not shift.
                                messageView.let { tv ->
                                    if (tv.visibility == android.view.View.VISIBLE) tv.visibility =
                                        android.view.View.INVISIBLE
                                }
                                iconView.let { v ->
                                    if (v.visibility == android.view.View.VISIBLE) v.visibility =
                                        android.view.View.INVISIBLE
                                }
                            }
                        }
                    }
                }
            })
            
            // The CVC and expiry watchers only mark the form as edited; they never touch the
            // button or the message.
            ib.toolbarInclude.cardWidget.setCvcNumberTextWatcher(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    if (!isAttached) return
                    if (!TextUtils.isEmpty(s)) {
                        if (cardEdited.not()) cardEdited = true
                    }
                }
                
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            })
            
            ib.toolbarInclude.cardWidget.setExpiryDateTextWatcher(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    if (!isAttached) return
                    if (!TextUtils.isEmpty(s)) {
                        if (cardEdited.not()) cardEdited = true
                    }
                }
                
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            })
            
            // Only the submit button is routed to onClick, which also checks the view id before
            // acting.
            ib.toolbarInclude.submitButton.setOnClickListener(this)
        }
    }
    
    override fun onClick(v: View?) {
        v?.let {
            if (it.id == R.id.j) {
                // submitCard runs only when UiHelper.isFrequentCall(null) returns false; other
                // taps are dropped.
                if (!UiHelper.isFrequentCall(null)) {
                    submitCard()
                }
            }
        }
    }
    
    /**
     * Shows the hint text and icon under the card widget; the number watcher's onTextChanged hides
     * both again once the number no longer starts with "62".
     */
    fun showUnionPayHint() {
        binding?.run {
            toolbarInclude.let { includeBinding ->
                includeBinding.messageView.run {
                    visibility = View.VISIBLE
                    text = LetsApplication.getInstance().getString(R.string.i4)
                    setTextColor(
                        ContextCompat.getColor(
                            LetsApplication.getInstance(),
                            R.color.i
                        )
                    )
                }
                includeBinding.iconView.run {
                    visibility = View.VISIBLE
                    background = ContextCompat.getDrawable(
                        LetsApplication.getInstance(),
                        R.drawable.e0
                    )
                }
            }
        }
    }
    
    /**
     * Submit the card input form, if all data is valid, do request
     */
    fun submitCard() {
        if (isAttached) {
            binding?.also { ib ->
                ib.toolbarInclude.let { bd ->
                    bd.cardWidget.run {
                        // Validation needs both a non-null cardParams from the widget and
                        // validateCardNumber() returning true; otherwise the else branch shows the
                        // Q5 message with the error icon and nothing is sent.
                        if (cardParams != null && validateCardNumber()) {
                            // Set before any network call, so a card that later fails at Stripe
                            // still counts as validated in checkCardInput.
                            cardValidated = true
                            // The outer Observable emits a single Pair only after both Stripe
                            // calls succeed; any failure on the way ends it through onError.
                            this.cardParams?.let { cardParams ->
                                Observable.create<Pair<Token, Source>> { emitter ->
                                    try {
                                        // A missing key yields no client, and the stream fails at
                                        // once with a plain Throwable.
                                        val stripe: Stripe? = key?.let { key ->
                                            Stripe(LetsApplication.getInstance(), key)
                                        }
                                        if (stripe == null) {
                                            emitter.onError(Throwable("null"))
                                            return@create
                                        }
                                        // createCardToken reports through this callback, so the
                                        // outer emitter is completed from the callback rather than
                                        // on the calling thread.
                                        stripe?.createCardToken(
                                            cardParams, null, null, object : ApiResultCallback<Token> {
                                                override fun onSuccess(result: Token) {
                                                    // The source is made with createSourceSynchronous, a
                                                    // blocking call, so it is wrapped in its own
                                                    // Observable on Schedulers.io(); a null source
                                                    // becomes an error.
                                                    Observable.create<Source> { e ->
                                                        stripe.createSourceSynchronous(
                                                            SourceParams.createCardParams(
                                                                cardParams
                                                            )
                                                        )?.run {
                                                            e.onNext(this)
                                                            e.onComplete()
                                                        } ?: e.run {
                                                            onError(
                                                                Throwable("null")
                                                            )
                                                            onComplete()
                                                        }
                                                    }
                                                        .subscribeOn(Schedulers.io())
                                                        .subscribe({
                                                            // Only here does the outer stream emit, pairing the
                                                            // token from the callback with the source just
                                                            // created.
                                                            emitter.onNext(Pair(result, it))
                                                            emitter.onComplete()
                                                        }, {
                                                            emitter.onError(it)
                                                            emitter.onComplete()
                                                        }).addTo(autoDisposable)
                                                }
                                                
                                                override fun onError(e: Exception) {
                                                    emitter.onError(e)
                                                    emitter.onComplete()
                                                }
                                            }
                                        )
                                    } catch (e: Exception) {
                                        // Exceptions thrown while starting the request end the
                                        // stream the same way as errors reported by the callback.
                                        emitter.onError(e)
                                        emitter.onComplete()
                                    }
                                }
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .compose(LoadingDialogManager.loadingTransformer())
                                    .subscribe({
                                        // Results arrive on the main thread with the loading
                                        // dialog transformer applied; on success the pair goes to
                                        // submitTokenRequest with cid as the pid.
                                        trackResult("Success")
                                        submitTokenRequest(cid.toString(), it)
                                    }, {
                                        // Only a CardException carries a decline code; every other
                                        // failure is logged with declineCode[null].
                                        val declineCode =
                                            if (it is CardException) it.declineCode else null
                                        LogWriter.log(
                                            PayLogger.formatPayException(
                                                "Stripe",
                                                "Create Card Token declineCode[$declineCode],errorMsg[${it.message}]"
                                            )
                                        )
                                        // Each failure, including a missing key or a null source,
                                        // is tracked as "sys-error".
                                        trackResult("sys-error")
                                        // The H5 message and error icon appear only when the
                                        // throwable has a message; an error without one is logged
                                        // and tracked but shows nothing.
                                        it.message?.also { _ ->
                                            bd.let { includeBinding ->
                                                includeBinding.messageView.run {
                                                    visibility = View.VISIBLE
                                                    text =
                                                        LetsApplication.getInstance().getString(R.string.H5)
                                                    setTextColor(
                                                        ContextCompat.getColor(
                                                            LetsApplication.getInstance(),
                                                            R.color.h
                                                        )
                                                    )
                                                }
                                                includeBinding.iconView.run {
                                                    visibility = View.VISIBLE
                                                    background = ContextCompat.getDrawable(
                                                        LetsApplication.getInstance(),
                                                        R.drawable.f0
                                                    )
                                                }
                                            }
                                        }
                                    }).addTo(autoDisposable)
                            }
                        } else {
                            bd.let {
                                it.messageView.run {
                                    visibility = View.VISIBLE
                                    text = LetsApplication.getInstance().getString(R.string.Q5)
                                    setTextColor(
                                        ContextCompat.getColor(
                                            LetsApplication.getInstance(),
                                            R.color.h
                                        )
                                    )
                                }
                                it.iconView.run {
                                    visibility = View.VISIBLE
                                    background = ContextCompat.getDrawable(
                                        LetsApplication.getInstance(),
                                        R.drawable.f0
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
        
    }
    
    /**
     * Reports the form state on exit: "empty" when no field was filled since the last check,
     * "invalid" when the number fails validateCardNumber(), "only-card" when it passes but
     * submitCard never validated it, and nothing when submitCard already did. Example: typing a
     * valid number and backing out without submitting sends "only-card".
     */
    fun checkCardInput() {
        if (cardEdited) {
            binding?.run {
                toolbarInclude.cardWidget.run {
                    // Cleared before validating, so each round of edits is reported only once.
                    cardEdited = false
                    if (validateCardNumber()) {
                        if (!cardValidated) {
                            trackResult("only-card")
                        }
                    } else {
                        trackResult("invalid")
                    }
                }
            }
        } else {
            trackResult("empty")
        }
    }
    
    /**
     * Sends the channel id and the token and source pair through CardTokenUseCase. On success the
     * host activity gets RESULT_OK with an empty Intent and closes; errors unpause
     * ApiNotificationManager and then reach IgnoreErrorConsumer.
     */
    fun submitTokenRequest(pid: String, pair: Pair<Token, Source>) {
        AppContainer.instance.promotionService
            .execute(CardTokenUseCase.RequestValues(pid, pair))
            .doOnSubscribe(ShowProgressConsumer)
            .compose(LoadingDialogManager.loadingTransformer())
            .doOnError(HideProgressConsumer)
            .subscribe({
                this.activity?.setResult(Activity.RESULT_OK, Intent())
                this.activity?.finish()
            }, IgnoreErrorConsumer).addTo(autoDisposable)
    }
    
    /**
     * Pauses ApiNotificationManager when the token request is subscribed; within this code only
     * HideProgressConsumer, on error, lifts the pause.
     */
    object ShowProgressConsumer : Consumer<Disposable> {
        override fun accept(disposable: Disposable) {
            ApiNotificationManager.getInstance().isPaused = true
        }
    }
    
    /**
     * Lifts the pause set by ShowProgressConsumer; the check leaves an already unpaused manager
     * untouched.
     */
    object HideProgressConsumer : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            if (ApiNotificationManager.getInstance().isPaused) {
                ApiNotificationManager.getInstance().isPaused = false
            }
        }
    }
    
    /**
     * Serves as the error handler of the subscribe in submitTokenRequest, so a failed request is
     * not raised as an unhandled Rx error.
     */
    object IgnoreErrorConsumer : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            // Ignore error.
        }
    }
    
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // binding stays null until this runs, and every handler above does nothing while it is
        // null.
        // The card widget of the Stripe SDK built here reads the publishable key from
        // PaymentConfiguration, so it is set before the form is inflated.
        PaymentConfiguration.init(inflater.context, activity?.intent?.getStringExtra("Stripe-Key") ?: "")
        // The layout is inflated with attachToRoot false and bound once; the handlers reach the
        // widgets through this binding.
        binding = StripeCardInputBinding.bind(inflater.inflate(R.layout.stripe_card_input, container, false))
        return binding?.root
    }
    
}
