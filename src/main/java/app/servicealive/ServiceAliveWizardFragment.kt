/*
 * Runs a four-step, non-cancelable guide. Steps 1 and 2 share one layout and send the user to the
 * system manager. Coming back to the fragment after that moves step 1 to 2, and Next moves step 2
 * to 3. Step 3 asks to ignore battery optimization, and onResume finishes the guide once that is
 * granted. Step 4 is only recorded before dismissal with a snackbar. returnedFromSettings links
 * button clicks to the later onResume. Each click and each shown step is sent to EventTracker,
 * with startTime as the run id and the milliseconds since the previous step.
 */
package app.servicealive

import analytics2.EventParams
import analytics2.EventTracker
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.ui.binding.DetailBinding
import app.util.AppLauncher
import app.util.DeviceUtils
import app.util.ServiceAliveHelper
import app.pages.BaseSwipeBackFragment
import world.letsgo.booster.android.R

/**
 * 保活引导向导弹窗。
 * 第 1、2 步引导前往系统设置，并可打开 [ServiceAliveVideoDialog] 观看引导视频；
 * 第 3 步申请忽略电池优化；第 4 步为完成，提示 H4 后关闭弹窗。
 */
class ServiceAliveWizardFragment : BaseSwipeBackFragment() {

    companion object {
        const val GUIDE_NAME = "guide_service_alive"
        /**
         * Total step count, sent as "amount" with every event.
         */
        const val AMOUNT = 4
    }

    /**
     * Current step from 1 to 4; the click handlers and onResume branch on it.
     */
    private var step: Int = 1
    /**
     * Fixed when the fragment is constructed and sent as "id", so all events of one run share it.
     */
    private val startTime: Long = System.currentTimeMillis()
    /**
     * Reset each time a step is shown, which gives trackStepShown its "time" gap.
     */
    private var lastEventTime: Long = startTime
    private var binding: DetailBinding? = null
    // Set when the user is sent to a system settings page; cleared whenever a
    // step is shown. Lets onResume tell a return from settings apart from
    // other resumes.
    private var returnedFromSettings: Boolean = false

    override fun getLogTag(): String? = null

    override fun getContentView(): View? = null

    /**
     * The flag is set before branching so that the following onResume knows the user left for
     * settings. On step 3, if the exemption is already held, the guide finishes at once instead of
     * asking again.
     */
    fun onSettingsButtonClick(v: View) {
        returnedFromSettings = true
        trackButtonClick("button_go_to_settings")
        when (step) {
            1, 2 -> AppLauncher.openSystemManager(requireContext())
            3 -> {
                if (DeviceUtils.isBatteryOptimizationIgnored()) {
                    finishWizard()
                    return
                }
                ServiceAliveHelper.trackDialogEvent(
                    "notification_service_alive_battery", "show")
                DeviceUtils.requestIgnoreBatteryOptimization(requireContext())
            }
        }
    }

    fun onNextButtonClick(v: View) {
        trackButtonClick("button_next")
        // Next acts only on step 2; step 1 moves forward only by way of settings.
        if (step == 2) showStep(3)
    }

    fun onWatchTutorialClick(v: View) {
        trackButtonClick("button_watch_tutorial")
        // The tutorial is offered only on steps 1 and 2, the same steps that show its button.
        if (step == 1 || step == 2) {
            val dialog = ServiceAliveVideoDialog()
            val args = Bundle().apply {
                putString(ServiceAliveVideoDialog.KEY_URL, getString(R.string.A4))
            }
            dialog.arguments = args
            // Shown through childFragmentManager, so the video dialog belongs to this guide.
            dialog.show(childFragmentManager, null)
        }
    }

    private fun trackButtonClick(button: String) {
        val params = EventParams()
        params.put("guide", GUIDE_NAME)
        params.put("step", step)
        params.put("amount", AMOUNT)
        // "origin" is added only when the caller supplied KEY_ORIGIN.
        getArguments()?.getString("KEY_ORIGIN")?.let { params.put("origin", it) }
        params.put("button", button)
        params.put("id", startTime)
        EventTracker.trackEvent(params, 3, "service_alive_wizard_click")
    }

    private fun trackStepShown() {
        // Step 1 reports 0. Later steps report the gap since the last shown step: step 2 shown
        // 12000 ms after step 1 gives time 12000.
        val time = if (step == 1) 0L else System.currentTimeMillis() - lastEventTime
        lastEventTime = System.currentTimeMillis()
        val params = EventParams()
        params.put("guide", GUIDE_NAME)
        params.put("step", step)
        params.put("amount", AMOUNT)
        getArguments()?.getString("KEY_ORIGIN")?.let { params.put("origin", it) }
        params.put("time", time)
        params.put("id", startTime)
        EventTracker.trackEvent(params, 3, "service_alive_wizard_show")
    }

    private fun showStep(step: Int) {
        this.step = step
        // Clearing the flag means a later resume without a new settings tap will not move the
        // guide forward.
        returnedFromSettings = false
        binding?.let { b ->
            when (step) {
                1, 2 -> {
                    b.detailView.text = getString(R.string.J4)
                    b.priceView.text = getString(R.string.I4)
                    b.arrowView.setImageResource(R.mipmap.d)
                    // The Next button (titleView) is visible only on step 2.
                    b.titleView.visibility = if (step == 2) View.VISIBLE else View.GONE
                    b.actionLayout.visibility = View.VISIBLE
                    b.dividerView.setBackgroundResource(R.drawable.C1)
                    b.footerDivider.setBackgroundResource(R.drawable.B1)
                }
                3 -> {
                    b.detailView.text = getString(R.string.M4)
                    // API 31+ shows L4/c; below shows K4/b.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        b.priceView.text = getString(R.string.L4)
                        b.arrowView.setImageResource(R.mipmap.c)
                    } else {
                        b.priceView.text = getString(R.string.K4)
                        b.arrowView.setImageResource(R.mipmap.b)
                    }
                    b.titleView.visibility = View.GONE
                    // Hides the tutorial button, which matches onWatchTutorialClick ignoring step
                    // 3.
                    b.actionLayout.visibility = View.GONE
                    b.dividerView.setBackgroundResource(R.drawable.B1)
                    b.footerDivider.setBackgroundResource(R.drawable.C1)
                }
            }
        }
        trackStepShown()
    }

    private fun finishWizard() {
        // Step 4 has no layout branch; it is only reported, followed by the snackbar and
        // dismissal.
        step = 4
        trackStepShown()
        showSnackBar(getString(R.string.H4))
        dismiss()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        isCancelable = false
        binding = DetailBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        binding?.subtitleView?.setOnClickListener { onSettingsButtonClick(it) }
        binding?.titleView?.setOnClickListener { onNextButtonClick(it) }
        binding?.actionLayout?.setOnClickListener { onWatchTutorialClick(it) }
        // Listeners are attached before the first step is shown, and that first show logs with
        // time 0.
        showStep(1)
    }

    override fun onResume() {
        super.onResume()
        // onResume also runs on first display; step 1 returns early then because the flag is still
        // false. Step 2 has no branch, so returning from settings on step 2 changes nothing.
        when (step) {
            1 -> {
                // Only advance if the user was sent to the settings page.
                if (!returnedFromSettings) return
                showStep(2)
            }
            // Any resume on step 3 with the exemption granted finishes the guide. Otherwise, a
            // return from the request is logged as "close" and the flag is cleared, so later
            // resumes do not log it again.
            3 -> if (DeviceUtils.isBatteryOptimizationIgnored()) {
                ServiceAliveHelper.trackDialogEvent(
                    "notification_service_alive_battery", "main")
                finishWizard()
            } else if (returnedFromSettings) {
                ServiceAliveHelper.trackDialogEvent(
                    "notification_service_alive_battery", "close")
                returnedFromSettings = false
            }
        }
    }
}
