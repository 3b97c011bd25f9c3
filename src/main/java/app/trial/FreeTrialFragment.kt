/*
 * Shows a free-trial card that requests a trial and then enforces a one-hour wait between
 * requests, using a deadline timestamp kept in the shared LetsApplication.kv store. A tap on the
 * card calls requestTrial, or opens showWaitDialog while a deadline is stored. A non-silent result
 * writes the deadline and calls startCountdown, which shows the remaining mm:ss in the subtitle
 * and clears the key at the end. initView applies text overrides from the launching intent and,
 * with action=get, sets autoStart and makes a silent request. updateReceiveCounts fills two
 * counters with daily figures built from random numbers and saved in the same store.
 */
package app.trial

import Ib.b_2
import Jb.d_2
import app.analytics.AnalyticsTracker
import app.api.App
import app.binding.ProgressCardBinding
import app.core.SupportChat
import app.core.ViewUtils
import app.core2.BaseFragment2
import app.core2.autoDispose
import app.dialog.AppDialogs
import app.dialog.EventBus
import app.math.MathUtils
import app.usecase.TrialApi
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Random
import java.util.UUID
import java.util.concurrent.TimeUnit
import world.letsgo.booster.android.R
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.exception.APIResponseException
import world.letsgo.booster.android.pages.base.BaseSwipeBackActivity

class FreeTrialFragment : BaseFragment2(), View.OnClickListener {

    /**
     * Non-null only between onCreateView and onDestroyView, so asynchronous callbacks reach views
     * through null-safe access and skip their view updates once the view is gone.
     */
    private var binding: ProgressCardBinding? = null

    /**
     * Set by initView for action=get. While it is true, startCountdown returns at once and
     * updateReceiveCounts only hides topLayout.
     */
    private var autoStart = false
    /**
     * Handle returned by EventBus.addObserver in onResume, passed back to removeObserver in
     * onPause.
     */
    private var requestId: UUID? = null

    override fun getPageName(): String {
        return "free-trial"
    }

    /**
     * The silent flag is saved in AnalyticsTracker first, so the EventBus observer in onResume can
     * repeat the request in the same mode. Only a non-silent call restores the card or writes the
     * deadline in the result handlers below.
     */
    fun requestTrial(silent: Boolean) {
        AnalyticsTracker.setTrialSilent(silent)
        val disposable = App.getInstance().getApiService().execute(TrialApi.Request())
                .m {
                    // Posts to the UI thread itself, shows the progress bar, dims bottomLayout to
                    // half alpha and disables card clicks until a result handler below turns them
                    // back on.
                    activity?.runOnUiThread {
                        binding?.let {
                            it.progressBar.visibility = View.VISIBLE
                            it.bottomLayout.alpha = 0.5f
                            it.subtitleText.text = activity?.getString(R.string.z2)
                            it.cardView.isClickable = false
                        }
                    }
                }
                .I(cc.a_2.c())
                .z(b_2.b())
                .l { response: TrialApi.Response ->
                    if (!silent) {
                        binding?.progressBar?.visibility = View.GONE
                        binding?.bottomLayout?.alpha = 1f
                        binding?.cardView?.isClickable = true
                        // Zero means no deadline is stored. The deadline is then set to now plus
                        // 60 * 60 * 1000 ms for startCountdown to read. An existing deadline only
                        // switches the background to drawable s.
                        if (LetsApplication.kv.decodeLong("Next_Free_Trial_Left_Time", 0L) == 0L) {
                            LetsApplication.kv.encode("Next_Free_Trial_Left_Time",
                                    System.currentTimeMillis() + 60 * 60 * 1000L)
                            startCountdown()
                        } else {
                            binding?.bottomLayout?.background = ContextCompat.getDrawable(requireContext(), R.drawable.s)
                        }
                    }
                }
                .j { err: Throwable ->
                    if (!silent) {
                        binding?.progressBar?.visibility = View.GONE
                        binding?.bottomLayout?.alpha = 1f
                        binding?.cardView?.isClickable = true
                        binding?.subtitleText?.text = activity?.getString(R.string.B2)
                        binding?.bottomLayout?.background = ContextCompat.getDrawable(requireContext(), R.drawable.l)
                    }
                    // An APIResponseException with code -12 stops here after the UI reset, so it
                    // writes no deadline. Any other error, when not silent, starts the same
                    // one-hour wait as a success.
                    if (err is APIResponseException
                            && err.code == -12
                    ) {
                        return@j
                    }
                    if (!silent) {
                        if (LetsApplication.kv.decodeLong("Next_Free_Trial_Left_Time", 0L) == 0L) {
                            LetsApplication.kv.encode("Next_Free_Trial_Left_Time",
                                    System.currentTimeMillis() + 60 * 60 * 1000L)
                            startCountdown()
                        }
                    }
                }
                .F({ _ ->
                }) { err ->
                    handleError(err, true) {
                        requestTrial(silent)
                    }
                }
        autoDispose(disposable, getDisposables())
    }

    /**
     * Builds a non-cancelable dialog with three buttons. Each button logs a free-trial-again-wait
     * event under its own label and dismisses the dialog, so the user must pick one to leave it.
     */
    fun showWaitDialog() {
        val curActivity = activity ?: return
        val dialog = Dialog(requireActivity(), R.style.f)
        dialog.setContentView(R.layout.c)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)

        dialog.findViewById<TextView>(R.id.l0).text =
                getString(R.string.D2)
        dialog.findViewById<TextView>(R.id.k0).text =
                getString(R.string.C2)

        dialog.findViewById<Button>(R.id.h0).apply {
            text = getString(R.string.E2)
            setOnClickListener {
                AppDialogs.logAppDialogEvent("free-trial-again-wait", "main")
                dialog.dismiss()
                val uri = Uri.parse("letsvpn2://award")
                val scheme = uri.scheme
                // Support links open the chat, everything else goes to a matching activity
                if (scheme != null && scheme.equals("letsvpn2", true)
                        && uri.host?.equals("cs", true) == true
                ) {
                    SupportChat.openSupportChat(uri.getQueryParameter("message"))
                } else {
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    // The intent starts only if some activity resolves it, and any exception from
                    // startActivity is ignored, so a missing handler just closes the dialog.
                    if (intent.resolveActivity(curActivity.packageManager) != null) {
                        try {
                            curActivity.startActivity(intent)
                        } catch (e: Exception) {
                        }
                    }
                }
            }
        }

        dialog.findViewById<Button>(R.id.i0).apply {
            text = getString(R.string.F2)
            setOnClickListener {
                AppDialogs.logAppDialogEvent("free-trial-again-wait", "second")
                dialog.dismiss()
                // Uses the same link handling as the main button, with the purchase deep link,
                // then releases the dialog queue.
                val uri = Uri.parse("letsvpn2://purchase")
                val scheme = uri.scheme
                if (scheme != null && scheme.equals("letsvpn2", true)
                        && uri.host?.equals("cs", true) == true
                ) {
                    SupportChat.openSupportChat(uri.getQueryParameter("message"))
                } else {
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    if (intent.resolveActivity(curActivity.packageManager) != null) {
                        try {
                            curActivity.startActivity(intent)
                        } catch (e: Exception) {
                        }
                    }
                }
                AppDialogs.getDialogQueue().release()
            }
        }

        dialog.findViewById<Button>(R.id.j0).apply {
            text = getString(R.string.G2)
            setOnClickListener {
                AppDialogs.logAppDialogEvent("free-trial-again-wait", "close")
                dialog.dismiss()
                AppDialogs.getDialogQueue().release()
            }
        }

        // The dialog is queued only while the activity is neither finishing nor destroyed. The
        // callback logs the show event.
        if (!curActivity.isFinishing && !curActivity.isDestroyed) {
            AppDialogs.getDialogQueue().show(dialog, skipRightNow = true) {
                AppDialogs.logAppDialogEvent("free-trial-again-wait", "show")
            }
        }
    }

    /**
     * Runs only when onCreateView produced a binding. The host activity must be a
     * BaseSwipeBackActivity, or the casts below throw.
     */
    override fun initView(view: View, savedInstanceState: Bundle?) {
        binding?.let { binding: ProgressCardBinding ->
            (requireActivity() as BaseSwipeBackActivity).setSupportActionBar(binding.toolbar)
            (requireActivity() as BaseSwipeBackActivity).supportActionBar?.apply {
                t(true)
                setElevation(ViewUtils.dpToPx(requireContext(), 4f))
            }
            binding.toolbar.setNavigationOnClickListener {
                requireActivity().finish()
            }
            binding.cardView.setOnClickListener(this)

            // Each query parameter overrides a text only when present and non-empty. For example,
            // ?title=Gift sets the toolbar title while the other texts keep their layout values.
            activity?.intent?.data?.let { uri: Uri ->
                uri.getQueryParameter("title")?.let { title ->
                    if (title.isNotEmpty()) {
                        binding.toolbar.title = title
                    }
                }
                uri.getQueryParameter("summary")?.let { summary ->
                    if (summary.isNotEmpty()) {
                        binding.detailText.text = summary
                    }
                }
                uri.getQueryParameter("desc")?.let { desc ->
                    if (desc.isNotEmpty()) {
                        binding.titleText.text = desc
                    }
                }
                val act = uri.getQueryParameter("action")
                // Matches get in any case, e.g. GET. autoStart must be set here, before
                // startCountdown and updateReceiveCounts below, because both read it.
                if (act != null && act.equals("get", true)) {
                    autoStart = true
                    requestTrial(true)
                }
            }
            startCountdown()
            updateReceiveCounts()
        }
    }

    /**
     * Builds today's displayed count and hours from random values kept under the Free_Trial_*
     * keys.
     */
    private fun updateReceiveCounts() {
        if (autoStart) {
            binding?.let { binding ->
                binding.topLayout?.visibility = View.GONE
            }
            return
        } else {
            binding?.let { binding ->
                binding.topLayout?.visibility = View.VISIBLE
            }
        }
        // -1 marks a new day, otherwise it is the amount added to today's receive number
        var receiveAddValue = 0
        val today = SupportChat.getTodayDate()
        val todayDate = LetsApplication.kv.decodeString("Free_Trial_Today_Date", null)
        val todayReceiveNumber: Number
        if (todayDate == null || !todayDate.equals(today, true)) {
            LetsApplication.kv.encode("Free_Trial_Today_Date", today)
            LetsApplication.kv.encode("Free_Trial_Today_Cache_Time", System.currentTimeMillis())
            // First run on a new day: (hour + 1) × (1000 to 1999). For example, at 9:xx with a
            // draw of 500 this gives 10 × 1500 = 15000.
            val firstReceiveNumber = (Calendar.getInstance().get(
                    Calendar.HOUR_OF_DAY
            ).plus(1)) * (1000 + Random().nextInt(1000))
            LetsApplication.kv.encode("Free_Trial_Today_Receive_Number", firstReceiveNumber)
            todayReceiveNumber = firstReceiveNumber
            receiveAddValue = -1
        } else {
            val todayCacheTimeValue = LetsApplication.kv.decodeLong("Free_Trial_Today_Cache_Time", 0L)
            // Minutes since the count last grew. After 30 or more, the count grows by a draw of 0
            // to 9 times those minutes and the cache time resets. For example, 45 minutes with a
            // draw of 4 adds 180.
            var todayCacheTimeInterval = (System.currentTimeMillis() - todayCacheTimeValue).toInt()
            todayCacheTimeInterval /= 1000
            todayCacheTimeInterval /= 60
            var receiveNumber = LetsApplication.kv.decodeLong("Free_Trial_Today_Receive_Number")
            if (todayCacheTimeInterval >= 30) {
                receiveAddValue = Random().nextInt(10) * todayCacheTimeInterval
                receiveNumber += receiveAddValue
                LetsApplication.kv.encode("Free_Trial_Today_Receive_Number", receiveNumber)
                LetsApplication.kv.encode("Free_Trial_Today_Cache_Time", System.currentTimeMillis())
            }
            todayReceiveNumber = receiveNumber
        }
        val minuteAddValue: Number
        if (receiveAddValue == -1) {
            // On a new day, total minutes are the count times 30 to 59, e.g. 15000 × 40 = 600000.
            // Otherwise the added amount times 30 to 59 is added to the saved total, so a run with
            // nothing added keeps the same total.
            val totalMinutes = todayReceiveNumber.toInt().times(Random().nextInt(30).plus(30))
            LetsApplication.kv.encode("Free_Trial_Total_Minutes", totalMinutes)
            minuteAddValue = totalMinutes
        } else {
            val savedMinutes = LetsApplication.kv.decodeLong("Free_Trial_Total_Minutes")
            val totalMinutes = receiveAddValue * (Random().nextInt(30) + 30) + savedMinutes
            LetsApplication.kv.encode("Free_Trial_Total_Minutes", totalMinutes)
            minuteAddValue = totalMinutes
        }
        binding?.let {
            it.footerText?.text = ViewUtils.formatWithTemplate(
                    todayReceiveNumber.toString(), requireContext().getString(R.string.A4))
        }
        // Converts minutes to rounded hours, e.g. 600000 / 60.0 = 10000.
        val todayTotalTimes = MathUtils.roundToInt(minuteAddValue.toInt() / 60.0)
        binding?.let {
            it.valueText?.text = ViewUtils.formatWithTemplate(todayTotalTimes.toString(),
                    requireContext().getString(R.string.B5))
        }
    }

    /**
     * Continues the wait display from the stored deadline. A deadline that is missing, already
     * past or more than one hour ahead is removed and nothing is shown. Only 0 < remaining ≤
     * 3600000 ms leads to a countdown.
     */
    private fun startCountdown() {
        if (autoStart) {
            return
        }
        val leftTime = LetsApplication.kv.decodeLong("Next_Free_Trial_Left_Time", 0L)
        val diffMS = leftTime - System.currentTimeMillis()
        if (leftTime == 0L ||
                diffMS <= 0L ||
                diffMS > (1_000 * 60 * 60)
        ) {
            LetsApplication.kv.remove("Next_Free_Trial_Left_Time")
            return
        }
        binding?.let {
            it.bottomLayout?.background = ContextCompat.getDrawable(requireContext(), R.drawable.s)
        }
        val disposable = d_2.v(
                0L, diffMS / 1000, 0L, 1L, TimeUnit.SECONDS
        ).I(cc.a_2.c())
                .z(b_2.b())
                .l {
                    // Treats each received value as elapsed seconds and shows what is left as
                    // mm:ss. For example, 125000 ms at start and value 5 leave 120000 ms, shown as
                    // 02:00.
                    LetsApplication.kv.encode("Next_Free_Trial_Left_Time", leftTime - it * 1000)
                    val tempDate = SimpleDateFormat("mm:ss", Locale.getDefault()).format(
                            Date(diffMS - (it * 1000))
                    )
                    binding?.let { binding ->
                        binding.subtitleText?.text = String.format(
                                activity?.getString(R.string.A2) ?: "", tempDate)
                    }
                }
                .h {
                    // This lambda restores drawable l and text B2 and removes the deadline key, so
                    // the next tap on the card requests a trial again.
                    binding?.let { binding ->
                        binding.bottomLayout.background = ContextCompat.getDrawable(requireContext(), R.drawable.l)
                        binding.subtitleText.text = activity?.getString(R.string.B2)
                        LetsApplication.kv.remove("Next_Free_Trial_Left_Time")
                    }
                }.E()
        autoDispose(disposable, getDisposables())
    }

    /**
     * Only views with id R.id.P are handled, and taps flagged by ViewUtils.isFastClick return
     * early. A stored deadline at most one hour ahead opens the wait dialog. With no deadline, the
     * tap makes a non-silent request.
     */
    override fun onClick(view: View?) {
        if (view == null) {
            return
        }
        when (view.id) {
            R.id.P -> {
                if (ViewUtils.isFastClick(R.id.P)) {
                    return
                }
                val leftTime = LetsApplication.kv.decodeLong("Next_Free_Trial_Left_Time", 0L)
                val diffMS = leftTime - System.currentTimeMillis()
                if (leftTime != 0L &&
                        diffMS <= (1_000 * 60 * 60)
                ) {
                    showWaitDialog()
                } else {
                    requestTrial(false)
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = ProgressCardBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the binding here makes pending callbacks find null instead of a detached view.
        binding = null
    }

    override fun onDestroy() {
        super.onDestroy()
        binding = null
    }

    override fun onPause() {
        super.onPause()
        requestId?.let {
            EventBus.removeObserver("app36/user/trial", it)
        }
    }

    override fun onResume() {
        super.onResume()
        // The observer exists only while the fragment is resumed. An event on app36/user/trial
        // repeats the request with the silent flag that requestTrial last stored.
        requestId = EventBus.addObserver("app36/user/trial") {
            requestTrial(AnalyticsTracker.isTrialSilent())
        }
    }

    companion object
}
