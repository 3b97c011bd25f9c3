/*
 * A non-cancelable four-step dialog that leads the user through letting the service keep running.
 * Steps 1 and 2 send the user to the system manager screen, step 3 asks to ignore battery
 * optimizations, and step 4 marks completion. setStep redraws the shared binding and logs a show
 * event. The click handlers set awaitingSettings before leaving for settings, and onResume reads
 * that flag on return to move from step 1 to 2 or to finish from step 3. Every event carries
 * createdAt as its id, so one wizard instance's events can be grouped.
 */
package app.guide

import analytics.AnalyticsEvents
import analytics.EventParams
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.binding.ListItemBinding
import app.core.AppInstallChecker
import app.core.DeviceInfo
import app.core.ViewUtils
import app.core2.BaseFragment
import app.dialog.AppDialogs
import world.letsgo.booster.android.R

@Suppress("NAME_SHADOWING")
class ServiceAliveWizardFragment : BaseFragment() {
    /**
     * Set in onCreateView. setStep tolerates null, but the listeners in initView are attached only
     * if it is already inflated.
     */
    private var binding: ListItemBinding? = null

    /**
     * Wall-clock creation time. It is sent as the id on every event and is the starting point for
     * the show timer.
     */
    private val createdAt = System.currentTimeMillis()

    /**
     * Sends the current step, the constant amount 4, the origin from KEY_ORIGIN when present and
     * the button name.
     */
    private fun trackClick(button: String) {
        val params = EventParams()
        params.put("guide", "guide_service_alive")
        params.put("step", step)
        params.put("amount", 4)
        arguments?.getString("KEY_ORIGIN")?.let { params.put("origin", it) }
        params.put("button", button)
        params.put("id", createdAt)
        AnalyticsEvents.logEventAsync(params, 3, "service_alive_wizard_click")
    }

    /**
     * Time of the previous show event, so trackShow can report the gap since it.
     */
    private var lastShownAt = createdAt
    private fun trackShow(){
        // Step 1 reports 0. Later steps report milliseconds since the prior show: step 3 shown 12
        // s after step 2 logs 12000.
        val elapsedTime = if (step == 1) 0L else System.currentTimeMillis() - lastShownAt
        lastShownAt = System.currentTimeMillis()
        val params = EventParams()
        params.put("guide", "guide_service_alive")
        params.put("step", step)
        params.put("amount", 4)
        arguments?.getString("KEY_ORIGIN")?.let { params.put("origin", it) }
        params.put("time", elapsedTime)
        params.put("id", createdAt)
        AnalyticsEvents.logEventAsync(params, 3, "service_alive_wizard_show")
    }

    /**
     * Only finishWizard sets 4. Every other value comes through setStep.
     */
    private var step: Int = 1
    /**
     * True after the settings button sent the user away, so onResume knows the return came from
     * settings. Every setStep clears it.
     */
    private var awaitingSettings: Boolean = false

    /**
     * Stores the step, clears the flag and redraws only when a view exists. It logs a show event
     * even when binding is null.
     */
    private fun setStep(nextStep: Int) {
        step = nextStep
        awaitingSettings = false

        val binding = binding
        if (binding != null) {
            when (step) {
                1, 2 -> {
                    binding.secondaryText.text = getString(R.string.guide_service_alive_settings_secondary)
                    binding.primaryText.text = getString(R.string.guide_service_alive_settings_primary)
                    binding.icon.setImageResource(R.mipmap.guide_service_alive_settings)
                    // The next button appears only on step 2, after one return from settings.
                    binding.titleText.visibility = if (step == 2) View.VISIBLE else View.GONE
                    binding.container.visibility = View.VISIBLE
                    binding.divider.setBackgroundResource(R.drawable.bg_guide_step_active)
                    // The divider is highlighted on steps 1–2, and the spacer on step 3.
                    binding.spacer.setBackgroundResource(R.drawable.bg_guide_step_inactive)
                }
                3 -> {
                    binding.secondaryText.text = getString(R.string.guide_service_alive_battery_secondary)
                    // Adds 10 dp converted to pixels as top and bottom padding on step 3 only.
                    binding.secondaryText.setPadding(0, ViewUtils.dpToPx(requireContext(), 10f).toInt(), 0, ViewUtils.dpToPx(requireContext(), 10f).toInt())
                    // Android 12 (API 31) and later get their own text and image.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        binding.primaryText.text = getString(R.string.guide_service_alive_battery_primary_android12)
                        binding.icon.setImageResource(R.mipmap.guide_service_alive_battery_android12)
                    } else {
                        binding.primaryText.text = getString(R.string.guide_service_alive_battery_primary)
                        binding.icon.setImageResource(R.mipmap.guide_service_alive_battery)
                    }
                    binding.titleText.visibility = View.GONE
                    // Hides the tutorial link, matching onTutorialClick, which ignores step 3.
                    binding.container.visibility = View.GONE
                    binding.divider.setBackgroundResource(R.drawable.bg_guide_step_inactive)
                    binding.spacer.setBackgroundResource(R.drawable.bg_guide_step_active)
                }

            }
        }
        trackShow()
    }

    /**
     * Sets the flag before leaving. On step 3, if battery optimizations are already ignored, the
     * wizard finishes at once instead of opening the request.
     */
    private fun onSettingsClick(view: View) {
        awaitingSettings = true
        trackClick("button_go_to_settings")
        when (step) {
            1, 2 -> AppInstallChecker.openSystemManager(requireContext())
            3 -> {
                if (DeviceInfo.isIgnoringBatteryOptimizations()) {
                    finishWizard()
                } else {
                    AppDialogs.instance.logAppDialogEvent("notification_service_alive_battery", "show")
                    DeviceInfo.requestIgnoreBatteryOptimization(requireContext())
                }
            }
        }
    }

    /**
     * Only step 2 advances. On step 1 the click is logged and nothing else happens.
     */
    private fun onNextClick(view: View) {
        trackClick("button_next")
        if (step == 2)
            setStep(3)
    }

    private fun onTutorialClick(view: View) {
        trackClick("button_watch_tutorial")
        when (step) {
            // Passes the tutorial URL under KEY_URL, which TutorialDialogFragment.loadGif reads.
            1, 2 -> TutorialDialogFragment().apply {
                arguments = Bundle().apply {
                    putString("KEY_URL", this@ServiceAliveWizardFragment.getString(R.string.guide_service_alive_tutorial_url))
                }
            }.show(childFragmentManager, null)
            3 -> return
        }
    }

    private fun finishWizard() {
        // Set before trackShow, so the last show event reports step 4 with the time since step 3.
        step = 4
        trackShow()
        showMessage(getString(R.string.guide_service_alive_done))
        dismiss()
        // Closes both this dialog and the current app dialog.
        AppDialogs.instance.dismissCurrentDialog()
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        binding?.subtitleText?.setOnClickListener(::onSettingsClick)
        binding?.titleText?.setOnClickListener(::onNextClick)
        binding?.container?.setOnClickListener(::onTutorialClick)
        // Runs after the listeners are attached. It draws the first screen and logs the first show
        // with time 0.
        setStep(1)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        isCancelable = false
        binding = ListItemBinding.inflate(inflater, container, false)
        return binding?.root
    }

    /**
     * Runs on every return to the screen, including after the settings screens opened by
     * onSettingsClick.
     */
    override fun onResume() {
        super.onResume()
        when {
            // On step 2 a return changes nothing, because the user advances with the next button.
            step == 1 && awaitingSettings -> setStep(2)
            step == 3 ->
                if (DeviceInfo.isIgnoringBatteryOptimizations()) {
                    AppDialogs.instance.logAppDialogEvent("notification_service_alive_battery", "main")
                    finishWizard()
                } else if (awaitingSettings) {
                    AppDialogs.instance.logAppDialogEvent("notification_service_alive_battery", "close")
                    // Cleared so a later resume without a new request logs no second close.
                    awaitingSettings = false
                }
        }
    }

    override fun getScreenName() = null

    companion object {

    }
}
