/*
 * Runs the first-launch guide: it shows either three swipeable video pages or a progress panel,
 * starts device registration through the login use case, and acts on the outcome. The registration
 * result is serialized into MMKV under "Register-Result-Data" and any failure is kept in the error
 * field, so handleRegisterResult can read both later. Whether that handling happens right away or
 * waits depends on the isForceRegister argument and on finishRequested, which showGuide sets one
 * second after the progress panel appears. Outcomes lead to HomeActivity, a server notification
 * dialog, an upgrade or retry dialog, or the Intercom messenger.
 */
package app.install

import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager2.widget.ViewPager2
import app.account.api.ApiAgentManager
import app.binding.ContentPanelBinding
import app.binding.GuideFragmentBinding
import app.core.DeviceInfo
import app.core2.BaseFragment2
import app.core2.autoDispose
import app.dialog.AppDialogs
import app.dialog.EventBus
import app.log.LogWriter
import app.format.LogFormatter2
import app.service.App
import app.usecase.LoginResultCodec
import app.usecase.LoginUseCase
import io.intercom.android.sdk.Intercom
import world.letsgo.booster.android.R
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.data.bean.APIUpgradeInfo
import world.letsgo.booster.android.data.bean.ApiNotificationDialog
import world.letsgo.booster.android.data.bean.UpdateInfo
import world.letsgo.booster.android.dialog.ApiNotificationManager
import world.letsgo.booster.android.exception.APIResponseException
import world.letsgo.booster.android.exception.APIUpgradeException
import world.letsgo.booster.android.exception.RidNotMatchException
import world.letsgo.booster.android.pages.base.BaseSwipeBackActivity
import world.letsgo.booster.android.pages.guide.GuideActivity
import world.letsgo.booster.android.pages.home.HomeActivity
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * 引导页主页面。
 *
 * 显示引导内容和注册进度，并在注册完成后处理注册结果。
 */
class GuideFragment : BaseFragment2() {

    companion object {
        /**
         * Tag that ApiNotificationDialog.parseFromJson uses for the registration response;
         * onResume and onPause use the same value literally as the EventBus key.
         */
        private const val REGISTER_USER_REQUEST_TAG = "app36/device"
    }

    /**
     * Exists only between onCreateView and onDestroyView, so late callbacks reach views through
     * safe calls or bail out.
     */
    private var binding: GuideFragmentBinding? = null
    /**
     * Once true, a later login result or failure is handled at once, because the guide has already
     * finished showing.
     */
    private var finishRequested: Boolean = false
    /**
     * Holds the last login failure; it is cleared when a new login starts and read by
     * handleRegisterResult.
     */
    private var error: Throwable? = null
    private var resumed: Boolean = false
    private var subscriptionId: UUID? = null

    private fun showGuide(background: Boolean) {
        binding?.let {
            it.viewPager.visibility = View.GONE
            it.frameInclude.contentFrame.visibility = View.VISIBLE
        }
        // On the background path, the stored result is handled one second later and
        // finishRequested is set then, so a login still in flight handles its own result when it
        // arrives.
        if (background) {
            (requireActivity() as GuideActivity).runDelayed(1000L) {
                handleRegisterResult()
                finishRequested = true
            }
        }
    }

    override fun getPageName(): String = "guide"

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        startGuideFlow()
    }

    /**
     * Handles registration in a fixed order: server notification dialog, then success, then
     * reward-tip or error dialogs. Because it reads the result back from MMKV, it works whether it
     * is called from the login callback or from showGuide's delayed block.
     */
    private fun handleRegisterResult() {
        val mmkv = LetsApplication.mmkv
        val registerString = mmkv.decodeString("Register-Result-Data", null)
        val registerResult = if (registerString != null) {
            LoginResultCodec.parseLoginResult(registerString)
        } else {
            null
        }
        LogWriter.log(
            LogFormatter2.format(
                "User Login ResultInfo=${registerResult?.let { LoginResultCodec.serializeLoginResult(it) }} Error=${(error as? APIResponseException)?.data2}"
            )
        )

        var pendingBooleanTrue: Boolean? = false
        var isPendingRegisterNotify = false

        var dialogBean = registerResult?.jsonData
        if (dialogBean == null) {
            // The error's payload is used only when there is no stored result or the result has no
            // jsonData.
            dialogBean = (error as? APIResponseException)?.data2
        }

        val apiNotificationDialog = ApiNotificationDialog.parseFromJson(REGISTER_USER_REQUEST_TAG, dialogBean)
        if (apiNotificationDialog != null && apiNotificationDialog.data?.notificationData?.notificationDialog != null) {
            isPendingRegisterNotify = true
            pendingBooleanTrue = apiNotificationDialog.data?.notificationData?.notificationDialog?.mainshow
            ApiNotificationManager.instance.handleResponseDialog(apiNotificationDialog)
        }

        // Stops here only when the notification says mainshow is false; a null mainshow leaves
        // pendingBooleanTrue null, so the flow continues to the success or error handling.
        if (isPendingRegisterNotify && pendingBooleanTrue == false) {
            return
        }

        if (registerResult != null && registerResult.isSuccess) {
            val ctx: Context = requireActivity()
            val intent = Intent(ctx, HomeActivity::class.java)
            // The reward tip is passed on only when no notification dialog was shown, so the user
            // does not get two messages.
            if (!isPendingRegisterNotify && !registerResult.rewardTip.isNullOrEmpty()) {
                intent.putExtra("new_user_reward_tip", registerResult.rewardTip)
            }

            // Together with FLAG_ACTIVITY_NO_ANIMATION, this switches to HomeActivity without a
            // transition animation.
            requireActivity().overridePendingTransition(0, 0)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)

            if (intent.resolveActivity(ctx.packageManager) != null) {
                try {
                    ctx.startActivity(intent)
                } catch (e: Exception) {
                    // Ignore launch failures
                }
            }
            // Runs even if HomeActivity could not be resolved or started, so the stored result is
            // consumed and the guide closes in either case.
            mmkv.remove("Register-Result-Data")
            activity?.finish()
            return
        }

        val currentError = error
        if (currentError == null) {
            // A result that is not a success and has no error shows its reward tip as the dialog
            // message; with no tip, nothing is shown.
            val rewardTip = registerResult?.rewardTip
            if (rewardTip != null) {
                showErrorDialog(Throwable(rewardTip)) { register(true) }
                return
            }
        } else {
            // Branches are checked in order and the first matching type wins; a type not listed
            // here falls through to the message checks below.
            when (currentError) {
                is APIUpgradeException -> {
                    val upgradeInfo: APIUpgradeInfo? = currentError.upgradeInfo
                    if (upgradeInfo != null) {
                        val upgrade = upgradeInfo.upgradeInfo
                        if (upgrade != null) {
                            // An empty server message is replaced by a local string.
                            val apiNote = upgrade.message.ifEmpty { requireActivity().getString(R.string.q1) }
                            AppDialogs.showMessageDialog(
                                requireActivity().getString(R.string.f2),
                                apiNote,
                                upgrade.button,
                                interceptBackKey = false,
                                positiveRunner = {
                                    if (upgrade.apkDownLoadUrl.startsWith("http", ignoreCase = true)) {
                                        (requireActivity() as BaseSwipeBackActivity).startUpdateDownload(
                                            UpdateInfo(
                                                versionName = "latest",
                                                apkDownLoadUrl = upgrade.apkDownLoadUrl
                                            )
                                        )
                                    }
                                },
                                negativeButtonName = null,
                                showNegativeButton = false,
                                negativeListener = {}
                            )
                            return
                        }
                    }
                    // With no upgrade details, this branch returns without showing a dialog.
                    return
                }
                is RidNotMatchException -> {
                    register(true)
                    return
                }
                is APIResponseException -> {
                    showErrorDialog(currentError) {
                        // For code -12 the agent is reset first and registration is retried only
                        // after that succeeds; reset errors are dropped by IgnoreErrorConsumer.
                        if (currentError.code == -12) {
                            ApiAgentManager.instance.resetObservable
                                .z(Ib.b_2.b())
                                .F(RetryOnRegisterConsumer(this), IgnoreErrorConsumer)
                                .autoDispose(disposables)
                        } else {
                            register(true)
                        }
                    }
                    return
                }
            }

            val errorMessage = currentError.message.orEmpty()
            // This dialog offers only actions that end the app process; the positive button first
            // opens the MIUI privacy settings.
            if (errorMessage.contains("MIUI ID ERROR")) {
                AppDialogs.showMessageDialog(
                    requireActivity().getString(R.string.U1),
                    requireActivity().getString(R.string.N0),
                    requireActivity().getString(R.string.C0),
                    interceptBackKey = true,
                    positiveRunner = {
                        DeviceInfo.openMiuiPrivacySettings()
                        DeviceInfo.killAppProcess()
                    },
                    negativeButtonName = requireActivity().getString(R.string.y0),
                    showNegativeButton = true,
                    negativeListener = { DeviceInfo.killAppProcess() }
                )
                return
            }

            showErrorDialog(currentError) { register(true) }
        }
    }

    /**
     * Starts a login; the progress panel ramps to 90 over 4 s, then moves to 100 in 100 ms on a
     * result or back to 90 on a failure. With isForceRegister false, the outcome is only recorded
     * until finishRequested is set.
     */
    private fun register(isForceRegister: Boolean) {
        val loginObs = App.instance().loginUseCase.login(LoginUseCase.LoginRequest())
            .m {
                updateProgress(4000L, 0, 90)
                // Clearing the previous failure keeps handleRegisterResult from acting on a stale
                // error during a retry.
                if (error != null) error = null
            }
            .l {
                updateProgress(100L, progress, 100)
            }
            .j {
                updateProgress(100L, progress, 90)
            }
            .l(ReleaseOnNextConsumer)
            .j(ReleaseOnErrorConsumer)

        loginObs.F(
            RegisterResultConsumer(isForceRegister, this),
            { throwable ->
                error = throwable
                // If this is not forced and the guide is not finished, the failure waits in error
                // until showGuide's delayed call handles it.
                if (isForceRegister || finishRequested) {
                    handleRegisterResult()
                }
            }
        ).autoDispose(disposables)
    }

    private class RetryOnRegisterConsumer(private val fragment: GuideFragment) : Mb.c_2<Boolean> {
        override fun accept(it: Boolean) {
            fragment.register(true)
        }
    }

    private object IgnoreErrorConsumer : Mb.c_2<Throwable> {
        override fun accept(it: Throwable) {}
    }

    /**
     * Calls clearObservable on the login use case whenever a login result passes through it.
     */
    private object ReleaseOnNextConsumer : Mb.c_2<LoginUseCase.LoginResult> {
        override fun accept(it: LoginUseCase.LoginResult) {
            App.instance().loginUseCase.clearObservable()
        }
    }

    /**
     * Does the same cleanup as ReleaseOnNextConsumer, but for a login failure.
     */
    private object ReleaseOnErrorConsumer : Mb.c_2<Throwable> {
        override fun accept(it: Throwable) {
            App.instance().loginUseCase.clearObservable()
        }
    }

    private class RegisterResultConsumer(
        private val isForceRegister: Boolean,
        private val fragment: GuideFragment
    ) : Mb.c_2<LoginUseCase.LoginResult> {
        override fun accept(it: LoginUseCase.LoginResult) {
            // The result is always persisted first, so handleRegisterResult can pick it up later
            // even when nothing else happens here.
            LetsApplication.mmkv.encode("Register-Result-Data", LoginResultCodec.serializeLoginResult(it.loginResultInfo))
            // For example, if the guide has already finished, the result is handled with a 0 ms
            // delay; if it is forced while the guide is still showing, the delay is 1000 ms.
            if (isForceRegister || fragment.finishRequested) {

                (fragment.requireActivity() as GuideActivity).runDelayed(
                    if (fragment.finishRequested) 0L else 1000L
                ) {
                    fragment.handleRegisterResult()
                }
            }
        }
    }

    /**
     * Last animated progress value, 0 to 100; it is the start point for the next ramp.
     */
    private var progress: Int = 0

    private var progressAnimator: ValueAnimator? = null

    /**
     * Set once the loading-dots stream has started and never reset here, so at most one dots
     * subscription runs per fragment instance.
     */
    private var loadingDotsStarted: Boolean = false


    private val pageChangeListener = object : ViewPager2.OnPageChangeCallback() {
        private var scrollPosition = 0
        private var dragStartPage = 0

        override fun onPageScrollStateChanged(state: Int) {
            super.onPageScrollStateChanged(state)
            // State 1 is ViewPager2's dragging state; the page is recorded when the drag begins.
            if (state == 1) {
                dragStartPage = scrollPosition
            }
            // Swiping past the last page finishes the guide
            if (state == 0 && dragStartPage == scrollPosition && scrollPosition == 2) {
                LetsApplication.mmkv.encode("userHadWatchedPages", true)
                showGuide(true)
            }
        }

        override fun onPageScrolled(
            position: Int,
            positionOffset: Float,
            positionOffsetPixels: Int
        ) {
            super.onPageScrolled(position, positionOffset, positionOffsetPixels)
            scrollPosition = position
        }
    }

    /**
     * Stays true once onResume has run.
     */
    fun hasResumed(): Boolean = resumed

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = GuideFragmentBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Unregistered here because showPagerGuide registered the callback on this view pager.
        binding?.viewPager?.unregisterOnPageChangeCallback(pageChangeListener)
        binding = null
    }

    override fun onPause() {
        super.onPause()
        // Removing the observer while paused means a retry broadcast only triggers registration
        // while the page is in the foreground.
        subscriptionId?.let { EventBus.removeObserver("app36/device", it) }
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        subscriptionId = EventBus.addObserver("app36/device") {
            register(true)
        }
    }

    private fun startGuideFlow() {
        val mmkv = LetsApplication.mmkv
        // A missing value counts as a cold start.
        val installationType = mmkv.decodeInt("Installation-App-Type", LaunchType.COLD_START.code)
        val isSystemLanguageChinese =
            activity?.getString(R.string.r)?.startsWith("zh", ignoreCase = true) == true
        val isFullPagesWatched = mmkv.decodeBool("userHadWatchedPages", false)

        // The video pages appear only for Chinese, first-time viewers who are not upgrading.
        val showQuiz: Boolean = isSystemLanguageChinese &&
                !isFullPagesWatched &&
                installationType != LaunchType.UPGRADE.code

        if (showQuiz) {
            showPagerGuide()
        } else {
            showGuideByInstallType(installationType)
        }

        if (installationType != LaunchType.COLD_START.code) {
            // Registration is forced only when the video pages are not shown; with the pages
            // shown, the result just waits in MMKV until the user swipes past the last page.
            register(!showQuiz)
        }

        cc.a_2.c().d {
            CleanupTask().execute()
        }
    }

    private fun showGuideByInstallType(installationType: Int) {
        // Skipping the video pages counts as having watched them, so they are not offered on a
        // later launch.
        LetsApplication.mmkv.encode("userHadWatchedPages", true)

        if (installationType == LaunchType.COLD_START.code) {
            showGuide(background = true)
        } else {
            showGuide(background = false)
        }
    }

    private fun loginIntercom() {
        // Any exception thrown by Intercom is swallowed.
        runCatching {
            Intercom.client().loginUnidentifiedUser()
            Intercom.client().present()
        }
    }

    private fun updateProgress(duration: Long?, start: Int, end: Int) {
        // Skips the animation when the fragment is detached or its activity is finishing, because
        // the update listener needs the activity for strings.
        if (!this.isAdded || (activity?.isFinishing == true)) {
            return
        }
        activity?.runOnUiThread {
            startProgressAnimation(start, end, duration)
        }
    }

    private fun startProgressAnimation(start: Int, end: Int, duration: Long?) {
        val includeBinding = binding?.frameInclude?.includeBinding ?: return
        includeBinding.progressContainer.visibility = View.VISIBLE

        // Ending the previous animator makes it jump to its end value before the new ramp starts
        // from the given start.
        progressAnimator?.end()

        progressAnimator = ValueAnimator.ofInt(start, end).apply {
            // With a null duration the ramp takes 4 seconds, the same as the initial 0-to-90 ramp.
            this.duration = duration ?: 4_000L
            addUpdateListener { animation ->
                progress = animation.animatedValue as Int
                includeBinding.progressBar.progress = progress

                when {
                    // Text stages: below 45, from 45 to 89, and from 90 up, where the animated
                    // dots start; for example, a 0-to-90 ramp passes through all three.
                    progress < 45 && isAdded && activity?.isFinishing != true -> {
                        includeBinding.progressText.text = requireActivity().getString(R.string.I4)
                    }
                    progress in 45..89 && isAdded && activity?.isFinishing != true -> {
                        includeBinding.progressText.text = requireActivity().getString(R.string.J4)
                    }
                    progress >= 90 && !loadingDotsStarted && isAdded && activity?.isFinishing != true -> {
                        loadingDotsStarted = true
                        val loadingText = requireActivity().getString(R.string.H4)
                        val loadingDisposable = Jb.d_2.u(500L, TimeUnit.MILLISECONDS)
                            .o(LoadingDotsMapper)
                            .I(cc.a_2.c())
                            .z(Ib.b_2.b())
                            .F(
                                PrefixTextConsumer(loadingText, includeBinding),
                                ErrorTextConsumer(includeBinding, loadingText)
                            )

                        // Tied to the fragment's disposables, so the dots stop updating when those
                        // are cleared.
                        loadingDisposable.autoDispose(disposables)
                    }
                }
            }
        }

        progressAnimator?.start()
    }

    /**
     * Builds a one-item stream that hands the emitter one of the three dot strings, picked by the
     * index from zc.c_2.a.d(3).
     */
    private object LoadingDotsMapper : Mb.d_2<Long, Jb.g_2<String>> {
        override fun apply(it: Long): Jb.g_2<String> {
            return Jb.d_2.d<String> { emitter ->
                val states = arrayOf(".", "..", "...")
                val index = zc.c_2.a.d(3)
                emitter.b(states[index])
                emitter.a()
            }
        }
    }

    private class PrefixTextConsumer(
        private val prefix: String,
        private val progressBinding: ContentPanelBinding
    ) : Mb.c_2<String> {
        override fun accept(it: String) {
            progressBinding.progressText.text = prefix + it
        }
    }

    /**
     * Shows the bare loading text if the dots stream fails.
     */
    private class ErrorTextConsumer(
        private val progressBinding: ContentPanelBinding,
        private val fallbackText: String
    ) : Mb.c_2<Throwable> {
        override fun accept(it: Throwable) {
            progressBinding.progressText.text = fallbackText
        }
    }

    private fun showPagerGuide() {
        val vp = binding?.viewPager ?: return

        vp.orientation = ViewPager2.ORIENTATION_HORIZONTAL
        // Each page plays a bundled raw resource, passed as its resource id in string form.
        vp.adapter =  VideoListAdapter(
            requireContext(),
            remoteVideoUrls = listOf(
                R.raw.a.toString(),
                R.raw.b.toString(),
                R.raw.c.toString(),
            )
        )
        vp.registerOnPageChangeCallback(pageChangeListener)
    }

    private fun showErrorDialog(err: Throwable, posRunner: () -> Unit) {
        // With no valid gid yet, the dialog and the logged event describe a failure to create the
        // id rather than to fetch it.
        val firstInitialization =
            ApiAgentManager
                .instance
                .hasValidGid()
                .not()

        val messageContent = requireActivity().getString(
            if (firstInitialization) R.string.U1 else R.string.c2
        )

        val kind = if (firstInitialization) {
            "installation-create-id-failed"
        } else {
            "installation-get-id-failed"
        }

        val message = err.message ?: requireActivity().getString(R.string.R0)

        // The positive button retries through posRunner; the negative button opens Intercom
        // instead, and each button logs its own event.
        AppDialogs.showMessageDialog(
            messageContent,
            message,
            requireActivity().getString(R.string.z0),
            interceptBackKey = false,
            positiveRunner = {
                posRunner()
                AppDialogs.logAppDialogEvent(kind, "main")
            },
            negativeButtonName = requireActivity().getString(R.string.v0),
            showNegativeButton = true,
            negativeListener = {
                AppDialogs.logAppDialogEvent(kind, "second")
                loginIntercom()
            }
        )

        AppDialogs.logAppDialogEvent(kind, "show")
    }
}
