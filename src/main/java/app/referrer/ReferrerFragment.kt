/*
 * Lets the user enter an inviter id, sends it through the app's sync service, and reports the
 * outcome with analytics events and dialogs. onCreateView creates the TextInputBinding that
 * getContentView, initView and onClick reach through the nullable binding field. A click with
 * non-empty input starts execReferrer. On success its dialog closes the host activity. On failure
 * it either clears the input for another try or hands off to onError with a retry that reads the
 * input again.
 */
package app.referrer

import analytics2.EventParams
import analytics2.EventTracker
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.di.AppContainer
import app.pages.BasePageFragment
import app.pages.addTo
import app.ui.binding.TextInputBinding
import app.usecase.InviterBindUseCase
import app.dialog.AppDialogs
import app.util.UiHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import world.letsgo.booster.android.R
import world.letsgo.booster.android.exception.BaseException

class ReferrerFragment : BasePageFragment(), View.OnClickListener {
    var origin: String? = null
    var binding: TextInputBinding? = null

    /**
     * Subscribes once per call, and the callbacks run on the main thread so they can build dialogs
     * and touch the input view. Both branches log Input_Invited at level 3 and differ only in the
     * Result value.
     */
    private fun execReferrer(inviter: String) {
        // The subscription is wrapped with Disposable.fromAction so it can be added to
        // autoDisposable, which takes RxJava 3 disposables.
        AppContainer.instance.syncService.buildObservable(InviterBindUseCase.InviterRequestValues(inviter))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { result ->
                    val params = EventParams()
                    params.put("Result", "success")
                    EventTracker.trackEvent(params, 3, "Input_Invited")

                    val title = requireActivity().getString(R.string.dialog_title_tip)
                    // A blank tipMsg falls back to the bundled success text.
                    val content = result.tipMsg.ifEmpty {
                        requireActivity().getString(R.string.referrer_bind_success)
                    }
                    val btnOk = requireActivity().getString(R.string.dialog_btn_ok)
                    // Confirming closes the host activity, which ends the flow after a successful
                    // bind.
                    AppDialogs.showConfirmDialog(title, content, btnOk, false, {
                        activity?.finish()
                    }, null, false) {}
                },
                { e ->
                    val params = EventParams()
                    params.put("Result", "error")
                    EventTracker.trackEvent(params, 3, "Input_Invited")

                    // Errors that are not BaseException, or that carry an empty message, are only
                    // tracked, and the user sees no dialog.
                    if (e is BaseException) {
                        val errMsg = e.message
                        if (!errMsg.isNullOrEmpty()) {
                            // 101 and 104 get their own id error dialog, other codes go to the shared handler
                            when (e.code) {
                                101,
                                104 -> {
                                    val title = requireActivity().getString(R.string.dialog_title_id_error)
                                    val btnOk = requireActivity().getString(R.string.dialog_btn_reenter)
                                    val btnNegative = requireActivity().getString(R.string.dialog_btn_cancel)
                                    AppDialogs.showConfirmDialog(title, errMsg, btnOk, false, {
                                        // Clears the field so the user can type a new id.
                                        binding?.input?.setText("")
                                    }, btnNegative, false) {}
                                }
                                else -> {
                                    // The retry passed to onError runs the request again with
                                    // whatever the input holds at that moment, and does nothing if
                                    // the field is empty.
                                    onError(e) {
                                        binding?.input?.text?.let {
                                            if (it.isNotEmpty()) {
                                                execReferrer(it.toString())
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            ).let { Disposable.fromAction(it::dispose) }.addTo(autoDisposable)
    }

    override fun getContentView(): View? {
        return binding?.container
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        binding?.let {
            it.icon.setOnClickListener(this)
            UiHelper.setRippleBackground(it.icon)
            it.submitButton.setOnClickListener(this)
        }

        val params = EventParams()
        EventTracker.trackEvent(params, 3, "Screen_Invited")
    }

    override fun onClick(view: View?) {
        if (view == null) {
            return
        }
        when (view.id) {
            R.id.x -> {
                binding?.input?.text?.let {
                    // A null Editable does nothing at all, and empty text shows a snackbar instead
                    // of sending a request.
                    if (it.isNotEmpty()) {
                        execReferrer(it.toString())
                    } else {
                        showSnackBar(activity?.getString(R.string.referrer_input_empty), null, false)
                    }
                }
            }
            R.id.s0 -> activity?.finish()
        }
    }

    override fun getLogTag(): String = "referrer-id"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Reads the origin extra from the launching intent; origin stays null when the activity or
        // the extra is absent.
        activity?.intent?.apply {
            origin = getStringExtra("origin")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Creates the binding that the other methods rely on; until this runs, their binding?.
        // calls find nothing to act on.
        binding = TextInputBinding.inflate(inflater, container, false)
        return binding?.root
    }

    companion object
}
