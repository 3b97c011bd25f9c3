/*
 * Runs a free-trial claim screen that sends an account request, keeps a one-hour wait deadline in
 * the app store and shows a per-second countdown plus daily counters built from random numbers. A
 * claim starts either from a card click or from a launch link whose action parameter is get, and
 * the flag passed to requestFreeTrial tells those two paths apart. The nullable view binding, the
 * claimRequested field and several store keys are the shared state. The binding exists only
 * between onCreateView and onDestroyView, so every asynchronous callback reads it through a null
 * check. onViewCreated must run the link handling before refreshCountdown and updateTrialUi,
 * because both read claimRequested.
 */
package freetrial

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import app.di.AppContainer
import app.pages.BasePageFragment
import app.pages.addTo
import app.ui.binding.ToolbarProgressBinding
import app.usecase.AccountUseCase
import app.dialog.AppDialogs
import app.util.NotificationDialogs
import app.util.UiHelper
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Random
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import io.reactivex.rxjava3.schedulers.Schedulers
import world.letsgo.booster.android.R
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.exception.APIResponseException
import world.letsgo.booster.android.pages.base.BaseSwipeBackActivity

/**
 * The host activity must be a BaseSwipeBackActivity, because onViewCreated casts to it without a
 * check and the cast throws otherwise.
 */
class FreeTrialFragment : BasePageFragment(), View.OnClickListener {

    companion object

    private var binding: ToolbarProgressBinding? = null
    /**
     * Set only by a link-driven claim; it makes refreshCountdown skip and updateTrialUi hide the
     * content.
     */
    private var claimRequested: Boolean = false

    /**
     * Returns null before the view is inflated and after onDestroyView.
     */
    override fun getContentView(): View? = binding?.root

    override fun getLogTag(): String =
        "free-trial"

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = ToolbarProgressBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // Stops setup if the view was never inflated.
        val binding = binding ?: return
        (requireActivity() as BaseSwipeBackActivity).setSupportActionBar(binding.toolbar)
        (requireActivity() as BaseSwipeBackActivity).supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            // The 4dp elevation is converted to pixels for the current screen density.
            elevation = UiHelper.dpToPx(requireContext(), 4f)
        }
        binding.toolbar.setNavigationOnClickListener { requireActivity().finish() }
        // Card clicks go to onClick, which checks the clicked view's id.
        binding.card.setOnClickListener(this)

        activity?.let {
            val uri = it.intent.data
            // The query parameters are applied only when handleLoginUri returns true; the && order
            // means it is called only for a non-null uri on a BaseSwipeBackActivity.
            if (uri != null && it is BaseSwipeBackActivity && it.handleLoginUri(uri)) {
                // Missing or empty parameters leave the layout's default texts in place.
                uri.getQueryParameter("title")?.takeIf { v -> v.length > 0 }?.let { v -> binding.toolbar.setTitle(v) }
                uri.getQueryParameter("summary")?.takeIf { v -> v.length > 0 }?.let { v -> binding.status.text = v }
                uri.getQueryParameter("desc")?.takeIf { v -> v.length > 0 }?.let { v -> binding.title.text = v }
                // The action is compared ignoring case, so GET also triggers a claim, and the flag
                // is set before the request so the later setup calls see it.
                if (uri.getQueryParameter("action")?.equals("get", true) == true) {
                    claimRequested = true
                    requestFreeTrial(true)
                }
            }
        }

        refreshCountdown()
        updateTrialUi()
    }
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.A -> {
                val freeTrialLeftTime = LetsApplication.store.decodeLong("Next_Free_Trial_Left_Time", 0L)
                val ms = freeTrialLeftTime - System.currentTimeMillis()
                // Another trial can only be requested once the one-hour wait is over
                if (freeTrialLeftTime == 0L || ms > 3600000) {
                    requestFreeTrial(false)
                    return
                }
                getActivity()?.let {
                    // Each Triple holds a button label, a target link (empty for close) and an
                    // identifier string.
                    AppDialogs.showActionDialog(
                        it, null, "free-trial-again-wait",
                        it.getString(R.string.m2),
                        it.getString(R.string.l2),
                        Triple(it.getString(R.string.o2), "letsvpn2://award", "free-trial-again-wait-share"),
                        Triple(it.getString(R.string.p2), "letsvpn2://purchase", "free-trial-again-wait-buy"),
                        Triple(it.getString(R.string.q2), "", "free-trial-again-wait-close"),
                        { },
                        { })
                }
            }
        }
    }

    /**
     * flag is true for a link-driven claim and false for a card click; only the false path resets
     * the card UI and starts the one-hour wait.
     */
    private fun requestFreeTrial(flag: Boolean) {
        AppContainer.instance.accountUseCase.execute(AccountUseCase.AccountRequest())
            .doOnSubscribe {
                getActivity()?.runOnUiThread {
                    var binding = binding ?: return@runOnUiThread
                    binding.progress.visibility = View.VISIBLE
                    binding.body.setBackground(ContextCompat.getDrawable(requireContext(), R.color.h))
                    binding.subtitle.setText(getActivity()?.getString(R.string.i2))
                    // The card stays unclickable until a response or error arrives, so it cannot
                    // send a second request meanwhile.
                    binding.card.isClickable = false
                }
            }
            .subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .doOnNext {
                if (!flag) {
                    var binding = binding
                    if (binding != null) {
                        binding.progress.visibility = View.GONE
                        binding.card.isClickable = true
                    }
                    var freeTrialLeftTime = LetsApplication.store.decodeLong("Next_Free_Trial_Left_Time", 0L)
                    // With no deadline stored, a success starts the wait at now plus 3,600,000 ms
                    // and begins the countdown, then returns and skips the background change
                    // below.
                    if (freeTrialLeftTime == 0L) {
                        freeTrialLeftTime = System.currentTimeMillis() + (60 * 60 * 1000)
                        LetsApplication.store.encode("Next_Free_Trial_Left_Time", freeTrialLeftTime)
                        refreshCountdown()
                        return@doOnNext
                    }
                    var binding1 = binding
                    binding1?.body?.setBackground(ContextCompat.getDrawable(requireContext(), R.color.l))
                }
            }
            .doOnError {
                if (!flag) {
                    binding?.let {
                        it.progress.visibility = View.GONE
                        it.card.isClickable = true
                    }
                    binding?.let {
                        it.subtitle.setText(getActivity()?.getString(R.string.k2))
                        it.body.setBackground(ContextCompat.getDrawable(requireContext(), R.color.g))
                    }
                }
                // An APIResponseException with code -12 never starts the wait; any other error
                // from a card click starts it when no deadline is stored.
                val isApiCodeMinus12 = it is APIResponseException && it.code == -12
                if (!isApiCodeMinus12 && !flag) {
                    var freeTrialLeftTime= LetsApplication.store.decodeLong("Next_Free_Trial_Left_Time", 0L)
                    if (freeTrialLeftTime == 0L) {
                        freeTrialLeftTime = System.currentTimeMillis() + (60 * 60 * 1000)
                        LetsApplication.store.encode("Next_Free_Trial_Left_Time", freeTrialLeftTime)
                        refreshCountdown()
                    }
                }
            }
            .subscribe({
                // For a card click, a dialog whose name is not free-trial-again-success has its
                // main-screen buttons blanked and keeps the activity open; otherwise dismissing
                // the dialog finishes the activity.
                it.responseDialog?.let {
                    var shouldClose = true
                    if (!flag) {
                        if (!it.name.equals("free-trial-again-success", true)) {
                            it.dialog?.dialogButtons?.let {
                                for (get in it) {
                                    if (get.btnUrl?.contains("letsvpn2://main") == true) {
                                        get.btnUrl = ""
                                    }
                                }
                            }
                            shouldClose = false
                        }
                    }
                    // The retry callback repeats the request with the same flag.
                    AppDialogs.showApiErrorDialog("/app30/users/%s/ensure-trial", it,
                        { requestFreeTrial(flag) },
                        {if (shouldClose) getActivity()?.finish() })
                }
            }
                ,
                {
                    // The fallback dialog appears only when onError returns false; for a link
                    // claim its close button leads to the main screen and dismissing it finishes
                    // the activity.
                    if (!onError(it, it is APIResponseException && it.code == -12) { requestFreeTrial(flag) }) {
                        getActivity()?.let { it2 ->
                            AppDialogs.showActionDialog(it2, null, null, it2.getString(R.string.r2), it2.getString(R.string.n2),
                                Triple(it2.getString(R.string.o2), "letsvpn2://award", null),
                                Triple(it2.getString(R.string.p2), "letsvpn2://purchase", null),
                                Triple(it2.getString(R.string.q2), if (flag) "letsvpn2://main" else "", null),
                                {}, {
                                    if (flag) {activity?.finish()}
                                })
                        }
                    }
                }).let { request -> Disposable.fromAction(request::dispose) }.addTo(autoDisposable)
    }

    /**
     * Drops a stored deadline that is zero, already past or more than one hour ahead, so only a
     * running wait produces a countdown.
     */
    private fun refreshCountdown() {
        if (claimRequested) {
            return
        }
        val freeTrialLeftTime = LetsApplication.store.decodeLong("Next_Free_Trial_Left_Time", 0L)
        val ms = freeTrialLeftTime - System.currentTimeMillis()
        if (freeTrialLeftTime == 0L || ms <= 0 || ms > 3600000) {
            LetsApplication.store.remove("Next_Free_Trial_Left_Time")
            return
        }
        binding?.let { it.body.setBackground(ContextCompat.getDrawable(requireContext(), R.color.l)) }
        // Emits ms/1000 ticks, the first at once and then one per second; with 125,500 ms left it
        // emits ticks 0 to 124.
        Observable
            .intervalRange(0L, ms / 1000, 0L, 1L, TimeUnit.SECONDS)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .doOnNext {
                // Time left at this tick; at tick 5 of the example above it is 120,500 ms.
                val mills = ms - (it * 1000)
                LetsApplication.store.encode("Next_Free_Trial_Left_Time", freeTrialLeftTime - (it * 1000))
                val leftTimeStr = SimpleDateFormat("mm:ss", Locale.getDefault()).format(Date(mills))
                var b = binding
                if (b != null) {
                    b.subtitle?.let {it.text = String.format(getActivity()?.getString(R.string.j2)?:"" , leftTimeStr)}
                }
            }
            .doOnComplete{
                // The background, subtitle and deadline are reset only if the view still exists
                // when the countdown ends.
                binding?.let {
                    it.body.setBackground(ContextCompat.getDrawable(requireContext(), R.color.g))
                    it.subtitle.setText(getActivity()?.getString(R.string.k2))
                    LetsApplication.store.remove("Next_Free_Trial_Left_Time")
                }
            }
            .subscribe().addTo(autoDisposable)
    }

    /**
     * Builds the two counters from values cached per day: the first call of a day seeds them, and
     * later calls grow them only once at least 30 minutes have passed since the last cache time.
     */
    private fun updateTrialUi() {
        if (claimRequested) {
            binding?.content?.let {
                it.visibility = View.GONE
            }
            return
        }
        binding?.content?.let {
            it.visibility = View.VISIBLE
        }
        val todayDate = NotificationDialogs.getTodayDate()
        val lastDate = LetsApplication.store.decodeString("Free_Trial_Today_Date", null)
        // A missing date or a different day, compared ignoring case, counts as the first refresh
        // of the day.
        val flag: Boolean = lastDate == null || !lastDate.equals(todayDate, true)
        val number: Number
        // -1 marks the first refresh of the day, otherwise it is how many were added since the last refresh
        var added = 0
        if (flag) {
            LetsApplication.store.encode("Free_Trial_Today_Date", todayDate)
            LetsApplication.store.encode("Free_Trial_Today_Cache_Time", System.currentTimeMillis())
            val time = Calendar.getInstance().get(11)
            val todayNumber = getNumber(time)
            LetsApplication.store.encode("Free_Trial_Today_Receive_Number", todayNumber)
            number = todayNumber
            added = -1
        } else {
            val lastTime = LetsApplication.store.decodeLong("Free_Trial_Today_Cache_Time", 0L)
            // Whole minutes since the last cache time; 45 minutes gives 2,700,000 ms and then 45.
            val number2 = (System.currentTimeMillis() - lastTime).toInt() / 1000 / 60
            var number3 = LetsApplication.store.decodeLong("Free_Trial_Today_Receive_Number")
            if (number2 >= 30) {
                // With 45 minutes, added is a multiple of 45 from 0 to 405; under 30 minutes
                // nothing changes and added stays 0.
                added = Random().nextInt(10) * number2
                number3 += added
                LetsApplication.store.encode("Free_Trial_Today_Receive_Number", number3)
                LetsApplication.store.encode("Free_Trial_Today_Cache_Time", System.currentTimeMillis())
            }
            number = number3
        }
        // The first refresh of a day multiplies the count by a random 30 to 59; later refreshes
        // add added times 30 to 59 to the stored total, so 12,000 times 45 gives 540,000.
        val number4: Number = if (added == -1) {
            val number5: Int = number.toInt() * (Random().nextInt(30) + 30)
            LetsApplication.store.encode("Free_Trial_Total_Minutes", number5)
            number5
        } else {
            val total = LetsApplication.store.decodeLong("Free_Trial_Total_Minutes")
            val number5: Long = added * (Random().nextInt(30) + 30) + total
            LetsApplication.store.encode("Free_Trial_Total_Minutes", number5)
            number5
        }
        var container = binding?.detail
        if (container != null) {
            container.setText(UiHelper.makeEnlargedText(number.toString(), requireContext().getString(R.string.Y3)))
        }

        // The total is divided by 60 and rounded, so 540,000 gives 9,000 and 90 gives 2.
        val monthCount = (number4.toInt().toDouble() / 60.0).roundToInt()
        val footer = binding?.footer
        if (footer != null) {
            footer.setText(UiHelper.makeEnlargedText(monthCount.toString(), requireContext().getString(R.string.V4)))
        }
    }

    /**
     * Gives (hour + 1) times a random 1000 to 1999; at hour 9 that is 10,000 to 19,990.
     */
    private fun getNumber(currentHours: Int): Int {
        return (currentHours + 1) * (1000 + Random().nextInt(1000))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the binding makes pending callbacks skip their view updates through their null
        // checks.
        binding = null
    }

    override fun onDestroy() {
        super.onDestroy()
        binding = null
    }
}
