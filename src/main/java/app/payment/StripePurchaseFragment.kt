package app.payment

import Ib.b_2
import Jb.d_2
import analytics.AnalyticsEvents
import analytics.EventParams
import app.binding.ToolbarIncludeBinding
import app.core.ViewUtils
import app.core2.BaseFragment2
import app.core2.autoDispose
import app.injection.App
import app.log.LogWriter
import app.logging.PayLogger
import app.jaltabex.LoadingDialogManager
import app.tracking.AnalyticsTracker
import app.usecase.PayTokenUseCase
import cc.a_2
import kotlin.text.v_2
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
import androidx.core.content.ContextCompat
import com.stripe.android.ApiResultCallback
import com.stripe.android.Stripe
import com.stripe.android.exception.CardException
import com.stripe.android.model.Source
import com.stripe.android.model.SourceParams
import com.stripe.android.model.Token
import world.letsgo.booster.android.R
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.dialog.ApiNotificationManager
import world.letsgo.booster.android.pages.base.BaseSwipeBackActivity

class StripePurchaseFragment : BaseFragment2(), View.OnClickListener {
    
    var binding: ToolbarIncludeBinding? = null
    var cid: String? = null
    var unionPay = false
    var key: String? = null
    /**
     * Set once submitCard passes validation, so checkCardInput can tell a valid card that was
     * submitted from one that was only typed.
     */
    var cardValidated: Boolean = false
    /**
     * Set by the first non-empty text in any of the three card fields, and cleared again by
     * checkCardInput.
     */
    var cardEdited: Boolean = false
    override fun getChannelName(): String = "purchase-channel-stripe"
    
    fun trackResult(result: String) {
        val params = EventParams()
        // Elapsed milliseconds since AnalyticsTracker.createTime; for example, created at 1000 and
        // tracked at 4500 gives 3500.
        params.put("Time", System.currentTimeMillis() - AnalyticsTracker.createTime)
        AnalyticsTracker.origin?.let {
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
                it.t(true)
                it.setElevation(ViewUtils.dp2px(requireContext(), 4f))
            }
            // The input state is reported before finishing, so leaving with the back arrow still
            // records "empty", "invalid" or "only-card".
            ib.toolbar.setNavigationOnClickListener {
                checkCardInput()
                requireActivity().finish()
            }
            // If an extra is missing, cid and key stay null and unionPay falls back to false.
            activity?.intent?.let {
                cid = it.getStringExtra("Stripe-Cid")
                key = it.getStringExtra("Stripe-Key")
                unionPay = it.getBooleanExtra("Stripe-Support-UnionPay", false)
            }
            
            ib.toolbarInclude.cardWidget.setCardNumberTextWatcher(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // Watchers can still fire after the fragment is no longer alive, so they
                    // return early then.
                    if (!isAlive) return
                    if (!TextUtils.isEmpty(s)) {
                        if (cardEdited.not()) cardEdited = true
                        
                        val button: Button = ib.toolbarInclude.submitButton
                        // When UnionPay is not supported and the number passes the "62" check, the
                        // button is relabelled and made unclickable. Otherwise the normal label
                        // and colour are restored.
                        if (!unionPay && v_2.M(s.toString(), "62", true)) {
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
                
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    if (!isAlive) return
                    // The hint is driven from onTextChanged so it follows every keystroke. The
                    // else branch hides it again once the check no longer holds.
                    if (v_2.M(s.toString(), "62", true) && unionPay.not()) {
                        showUnionPayHint()
                    } else {
                        binding?.let { binding ->
                            binding.toolbarInclude.run {
                                // INVISIBLE, not GONE, keeps the space of the message and icon, so
                                // the layout does not shift as the hint toggles.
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
            
            // The CVC and expiry watchers only mark the form as edited; they never change the
            // button or the hint.
            ib.toolbarInclude.cardWidget.setCvcNumberTextWatcher(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    if (!isAlive) return
                    if (!TextUtils.isEmpty(s)) {
                        if (cardEdited.not()) cardEdited = true
                    }
                }
                
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            })
            
            ib.toolbarInclude.cardWidget.setExpiryDateTextWatcher(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    if (!isAlive) return
                    if (!TextUtils.isEmpty(s)) {
                        if (cardEdited.not()) cardEdited = true
                    }
                }
                
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            })
            
            ib.toolbarInclude.submitButton.setOnClickListener(this)
        }
    }
    
    override fun onClick(v: View?) {
        v?.let {
            // Only the submit button is routed through this listener.
            if (it.id == R.id.j) {
                if (!ViewUtils.canClickNow(R.id.j)) {
                    submitCard()
                }
            }
        }
    }
    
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
        if (isAlive) {
            binding?.also { ib ->
                ib.toolbarInclude.let { bd ->
                    bd.cardWidget.run {
                        // Both card params and a valid card number are required. Otherwise the
                        // error message and icon are shown and nothing is sent.
                        if (cardParams != null && validateCardNumber()) {
                            // Marked before the request starts, so even a failed request counts as
                            // submitted for checkCardInput.
                            cardValidated = true
                            this.cardParams?.let { cardParams ->
                                d_2.d<Pair<Token, Source>> { emitter ->
                                    try {
                                        val stripe: Stripe? = key?.let { key ->
                                            Stripe(LetsApplication.getInstance(), key)
                                        }
                                        // Two steps in order: a card token first, then a source
                                        // built from the same card params. Both reach the
                                        // subscriber together.
                                        stripe?.createCardToken(
                                            cardParams, null, null, object : ApiResultCallback<Token> {
                                                override fun onSuccess(result: Token) {
                                                    // createSourceSynchronous runs inside its own stream
                                                    // rather than directly in the token callback.
                                                    d_2.d<Source> { e ->
                                                        stripe.createSourceSynchronous(
                                                            SourceParams.createCardParams(
                                                                cardParams
                                                            )
                                                        )?.run {
                                                            e.b(this)
                                                            e.a()
                                                        } ?: e.run {
                                                            onError(
                                                                Throwable("null")
                                                            )
                                                            a()
                                                        }
                                                    }
                                                        .I(a_2.c())
                                                        .F({
                                                            emitter.b(Pair(result, it))
                                                            emitter.a()
                                                        }, {
                                                            emitter.onError(it)
                                                            emitter.a()
                                                        }).autoDispose(disposables)
                                                }
                                                
                                                override fun onError(e: Exception) {
                                                    emitter.onError(e)
                                                    emitter.a()
                                                }
                                            }
                                        )
                                    } catch (e: Exception) {
                                        emitter.onError(e)
                                        emitter.a()
                                    }
                                }
                                    .z(b_2.b())
                                    .c(LoadingDialogManager.loadingTransformer())
                                    .F({
                                        trackResult("Success")
                                        // cid.toString() passes the text "null" when no cid extra
                                        // was given.
                                        submitTokenRequest(cid.toString(), it)
                                    }, {
                                        // Only a CardException carries a decline code; any other
                                        // error is logged with null.
                                        val declineCode =
                                            if (it is CardException) it.declineCode else null
                                        LogWriter.log(
                                            PayLogger.formatPayException(
                                                "Stripe",
                                                "Create Card Token declineCode[$declineCode],errorMsg[${it.message}]"
                                            )
                                        )
                                        trackResult("sys-error")
                                        // The error message and icon appear only when the
                                        // throwable has a message. Errors without one are just
                                        // logged and tracked.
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
                                    }).autoDispose(disposables)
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
     * Sends one outcome: "empty" if nothing was typed, "invalid" if the number fails validation,
     * "only-card" if it is valid but was never submitted. A submitted valid card sends nothing.
     * cardEdited is cleared, so a second call reports "empty".
     */
    fun checkCardInput() {
        if (cardEdited) {
            binding?.run {
                toolbarInclude.cardWidget.run {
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
     * pid is the cid read from the intent, and pair is the token and source from submitCard.
     */
    fun submitTokenRequest(pid: String, pair: Pair<Token, Source>) {
        App.getInstance()
            .providePayTokenUseCase()
            .execute(PayTokenUseCase.RequestValues(pid, pair))
            .m(ShowProgressConsumer)
            .c(LoadingDialogManager.loadingTransformer())
            .j(HideProgressConsumer)
            .F({
                // RESULT_OK is set and the activity closes only on success. Errors are swallowed
                // by IgnoreErrorConsumer, so the screen stays open.
                this.activity?.setResult(Activity.RESULT_OK, Intent())
                this.activity?.finish()
            }, IgnoreErrorConsumer).autoDispose(disposables)
    }
    
    object ShowProgressConsumer : Mb.c_2<Kb.c_2> {
        override fun accept(disposable: Kb.c_2?) {
            // Pauses ApiNotificationManager when the pay request is subscribed;
            // HideProgressConsumer lifts the pause.
            ApiNotificationManager.getInstance().isPaused = true
        }
    }
    
    object HideProgressConsumer : Mb.c_2<Throwable> {
        override fun accept(throwable: Throwable?) {
            // Writes only when paused, so an error with no pause in effect changes nothing.
            if (ApiNotificationManager.getInstance().isPaused) {
                ApiNotificationManager.getInstance().isPaused = false
            }
        }
    }
    
    object IgnoreErrorConsumer : Mb.c_2<Throwable> {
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
        binding = ToolbarIncludeBinding.inflate(inflater, container, false)
        return binding?.root
    }
    
}
