/*
 * Runs the first-launch screen. onStart reads flags from LetsApplication.store and chooses one of
 * three paths: show a three-page video guide, go straight to the login state, or start the account
 * login. Along the way it records install and device-info events. Login progress is drawn as an
 * animated bar by postProgress, and handleLoginResult sends the user either to HomeActivity or to
 * an error or upgrade dialog whose retry calls authLogin again. The login and the one-second wait
 * in showLoginState share state through lastError and delayElapsed, so routing happens once the
 * login has ended and that wait has run.
 */
package guide

import analytics2.EventParams
import analytics2.EventTracker
import android.animation.ValueAnimator
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager2.widget.ViewPager2
import app.account.api.ApiAgentManager
import app.di.AppContainer
import app.log.Logger2
import app.logging.AppLogger
import app.pages.BasePageFragment
import app.pages.addTo
import app.usecase.AccountLoginUseCase
import app.ui.binding.ViewPagerBinding
import app.dialog.AppDialogs
import app.util.EnvChecks
import app.util.DeviceUtils
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.schedulers.Schedulers
import io.intercom.android.sdk.Intercom
import kotlin.random.Random
import java.util.concurrent.TimeUnit
import world.letsgo.booster.android.R
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.data.bean.ApiResponseDialog
import world.letsgo.booster.android.data.bean.UpdateInfo
import world.letsgo.booster.android.exception.APIResponseException
import world.letsgo.booster.android.exception.APIUpgradeException
import world.letsgo.booster.android.pages.base.BaseSwipeBackActivity
import world.letsgo.booster.android.pages.home.HomeActivity

/**
 * Implements View.OnClickListener, but onClick matches no view id, so clicks do nothing.
 */
class GuideFragment : BasePageFragment(), View.OnClickListener {
    private var binding: ViewPagerBinding? = null
    /**
     * Last value the progress animator emitted. authLogin starts later animations from it so the
     * bar continues from where it is instead of jumping.
     */
    private var progress = 0
    /**
     * Ended before it is replaced, so only one animation drives the bar at a time.
     */
    private var progressAnimator: ValueAnimator? = null
    /**
     * Set only by authLogin's error handler. handleLoginResult reads it when Login_Success is
     * false, and while it is null that branch shows nothing.
     */
    private var lastError: Throwable? = null
    /**
     * Main-looper handler for the delayed routing posts; onDestroy clears its pending callbacks.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Becomes true after showLoginState's one-second post has run. A login that ends later then
     * routes at once instead of waiting for needNavigate.
     */
    private var delayElapsed = false
    private var resumed = false
    /**
     * Stops a repeated onStart from setting the adapter and registering the page callback twice on
     * the same view. onDestroyView resets it so a new view gets the guide again.
     */
    private var guideStarted = false

    /**
     * True once onResume has run at least once.
     */
    fun hasResumed(): Boolean = resumed

    /**
     * A dual (cloned) app is unsupported, so the event below reports "True" for a supported device.
     */
    private fun isDeviceUnsupported(): Boolean {
        return EnvChecks.isDualAppResultLogged(requireContext())
    }

    /**
     * Retry-or-help dialog. The message comes from the throwable, or from a fallback string when
     * the message is null. The positive button runs onConfirm, which is always a login retry here,
     * and the negative button opens support through openIntercom.
     */
    private fun showLoginError(e: Throwable, onConfirm: () -> Unit) {
        AppDialogs.showConfirmDialog(
            title = requireActivity().getString(R.string.C1),
            message = e.message ?: requireActivity().getString(R.string.J0),
            positive = requireActivity().getString(R.string.o0),
            autoDismiss = false,
            confirmPermission = onConfirm,
            negative = requireActivity().getString(R.string.g0),
            autoDismissNeg = true,
            cancelPermission = {
                openIntercom()
            }
        )
    }

    /**
     * On API 21 and above, opens Intercom as an unidentified user and logs any
     * IllegalStateException instead of crashing. Below that, it builds an email intent addressed
     * to the R.string.b2 value.
     */
    private fun openIntercom() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                Intercom.client().loginUnidentifiedUser()
                Intercom.client().present()
            } catch (e: IllegalStateException) {
                Logger2.instance.log(AppLogger.formatTryCatch("intercom register", "${e.message}"))
            }
        } else {
            val context = requireActivity()
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(requireActivity().getString(R.string.b2)))
            // Starts the intent only if some activity can handle it; any failure while starting it
            // is swallowed.
            if (intent.resolveActivity(context.packageManager) != null) {
                try { context.startActivity(intent) } catch (_: Exception) {}
            }
        }
    }

    /**
     * Ends the guide when the user drags on the last page and the pager settles back there.
     * Example: on page 2 the user drags left, the pager bounces back, and at idle
     * dragStartPosition 2 equals scrollPosition 2, so the guide ends. A drag from page 1 that
     * lands on page 2 leaves dragStartPosition at 1, so arriving there does not end it.
     */
    private val pageChangeListener = object : ViewPager2.OnPageChangeCallback() {
        private var scrollPosition = 0
        private var dragStartPosition = 0

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            super.onPageScrolled(position, positionOffset, positionOffsetPixels)
            // Position is the page at the left edge of the scroll, so it ends as the page the
            // pager settled on.
            scrollPosition = position
        }

        override fun onPageScrollStateChanged(state: Int) {
            super.onPageScrollStateChanged(state)
            if (state == ViewPager2.SCROLL_STATE_DRAGGING) dragStartPosition = scrollPosition

            // A drag on the last page that does not move on ends the guide
            if (state == ViewPager2.SCROLL_STATE_IDLE && dragStartPosition == scrollPosition && scrollPosition == 2) {
                // Clearing needReopenViewPager and setting userHadWatchedPages makes later onStart
                // calls skip the guide.
                LetsApplication.store.encode("needReopenViewPager", false)
                LetsApplication.store.encode("userHadWatchedPages", true)
                // Hides the pager and schedules routing in one second.
                showLoginState(true)
            }
        }
    }

    override fun getLogTag(): String = "guide"

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        binding = ViewPagerBinding.inflate(inflater, container!!, false)
        return binding?.root
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops any pending handleLoginResult post so it cannot run after the fragment is
        // destroyed.
        handler.removeCallbacksAndMessages(null)
    }

    override fun getContentView(): View? = null
    override fun initView(view: View, savedInstanceState: Bundle?) {}

    override fun onClick(v: View?) {
        when (v?.id) {}
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding?.pager?.apply {
            // Unregisters the callback so it stops firing for a pager whose binding is about to be
            // released.
            unregisterOnPageChangeCallback(pageChangeListener)
        }
        binding = null
        guideStarted = false
    }

    override fun onResume() {
        super.onResume()
        resumed = true
    }

    override fun onStart() {
        super.onStart()
        // Nothing runs until the store is ready, because every decision below reads it.
        if (!LetsApplication.instance.isStoreInitialized()) return

        val loginSuccess = LetsApplication.store.decodeBool("Login_Success", false)
        val hasShowViewPager = LetsApplication.store.decodeInt("userIsShowViewPager", 0)

        // A user already logged in whose pager flag is still 0 skips the guide and goes straight
        // to routing.
        if (loginSuccess && hasShowViewPager == 0) {
            LetsApplication.store.decodeInt("userIsShowViewPager", -1)
            showLoginState(true)
            return
        }

        // Once the flag is 1, the shortcut above no longer applies on later starts.
        LetsApplication.store.encode("userIsShowViewPager", 1)

        // A resource string starting with "zh" in any letter case selects path 1, the video guide;
        // anything else, or a missing activity, selects path 2, which has no guide.
        val isChinese = activity?.getString(R.string.p)?.startsWith("zh", true) == true
        val disclaimerPosition = if (isChinese) 1 else 2

        // Runs once per install: it stores the first-install time and sends the Installed event,
        // then sets the flag so neither repeats.
        if (!LetsApplication.store.decodeBool("had_trigger_install_event", false)) {
            LetsApplication.store.encode("first_install_app_time", System.currentTimeMillis())
            EventTracker.trackEvent(EventParams().also {
                it.put("Time", 0L)
                it.put("Returner", false)
            }, 3, "Installed")
            LetsApplication.store.encode("had_trigger_install_event", true)
        }

        // Device info is reported on an IO thread, and its values and errors are ignored. The
        // fragment's auto-disposable ends the subscription.
        Observable.create<String> { subscribeDeviceInfo(it) }
            .subscribeOn(Schedulers.io())
            .subscribe({ }, { })
            .addTo(getAutoDisposable())

        when (disclaimerPosition) {
            1 -> {
                if (!LetsApplication.store.decodeBool("userHadWatchedPages", false)) {
                    // Returns from onStart entirely, skipping the branches below, when the guide
                    // is already running on this view.
                    if (guideStarted) return
                    guideStarted = true
                    binding?.pager?.apply {
                        // Stays true while the guide is on screen; the last-page drag clears it.
                        LetsApplication.store.encode("needReopenViewPager", true)
                        orientation = ViewPager2.ORIENTATION_HORIZONTAL
                        val resources = listOf(
                            R.raw.a.toString(),
                            R.raw.b.toString(),
                            R.raw.c.toString()
                        )
                        // The adapter receives the three raw resource ids as strings.
                        adapter = VideoPagerAdapter(requireContext(), resources)
                        registerOnPageChangeCallback(pageChangeListener)
                    }
                    // The login runs in the background while the guide plays. needNavigate is
                    // false, so its result waits until the guide has ended and delayElapsed is
                    // set.
                    if (!loginSuccess) {
                        authLogin(false)
                    }
                } else if (loginSuccess) {
                    showLoginState(true)
                } else {
                    // Shows the loading state without scheduling routing; authLogin(true) routes
                    // by itself once the login ends.
                    showLoginState(false)
                    authLogin(true)
                }
            }
            2 -> {
                if (!LetsApplication.store.decodeBool("userHadWatchedPages", false)) {
                    // Path 2 marks the guide as watched without ever showing it.
                    LetsApplication.store.encode("userHadWatchedPages", true)
                    showLoginState(false)
                    authLogin(true)
                } else if (loginSuccess) {
                    showLoginState(true)
                } else {
                    showLoginState(false)
                    authLogin(true)
                }
            }
        }
    }

    /**
     * Hides the pager and shows the loading container. Only when dataReady is true does it post
     * handleLoginResult after 1000 ms and then set delayElapsed. If the login is still running at
     * that moment, the call finds Login_Success false and lastError null and shows nothing.
     */
    private fun showLoginState(dataReady: Boolean) {
        binding?.apply {
            pager.visibility = View.GONE
            tabs.container.visibility = View.VISIBLE
        }

        if (dataReady) {
            handler.postDelayed({
                handleLoginResult()
                delayElapsed = true
            }, 1000)
        }
    }

    /**
     * Called on the IO thread from onStart.
     */
    private fun subscribeDeviceInfo(emitter: ObservableEmitter<String>) {
        reportDeviceInfo()
    }

    private fun reportDeviceInfo() {
        if (EnvChecks.isHarmonyOs()) {
            val message = AppLogger.formatGeneralOperate("Check Device is HarmonyOS")
            Logger2.instance.log(message)
        }
        // Each event is sent with the number 3 as its second argument, as are all events in this
        // file.
        EventTracker.trackEvent(EventParams().also {
            it.put("fileDir", requireContext().filesDir.toString())
            it.put("Brand", Build.BRAND)
            it.put("Model", Build.MODEL)
            it.put("SystemV", Build.VERSION.RELEASE)
            it.put("phoneDevice", Build.DEVICE)
        }, 3, "UserDeviceInfo")
        EventTracker.trackEvent(EventParams().also {
            // Reports "False" when the dual-app check returns true.
            it.put("Result", if (isDeviceUnsupported()) "False" else "True")
        }, 3, "Check_Avater_Request")
        EventTracker.trackEvent(EventParams().also {
            it.put("Result", if (EnvChecks.isEmulatorResultLogged(requireContext())) "True" else "False")
        }, 3, "Check_Simulator_Request")
    }

    /**
     * Drives the progress bar across the login: 0 to 90 over 4 s when the login starts, then from
     * the current value to 100 over 100 ms on success, or to 90 on error. Example: a failure at
     * progress 60 animates from 60 to 90 in 100 ms.
     */
    private fun authLogin(needNavigate: Boolean) {
        AppContainer.instance.accountService.login(
            AccountLoginUseCase.LoginRequestValues()
        )
            .doOnSubscribe {
                postProgress(4000L, 0, 90)
            }
            .doOnNext {
                postProgress(100L, progress, 100)
            }
            .doOnError {
                postProgress(100L, progress, 90)
            }
            .subscribe({
                // Routes only if the caller asked for it or showLoginState's wait has already run.
                // Example: needNavigate true with delayElapsed false waits 1000 ms; delayElapsed
                // true routes at once.
                if (needNavigate || delayElapsed) {
                    val delay = if (delayElapsed) 0L else 1000L
                    handler.postDelayed({
                        handleLoginResult()
                    }, delay)
                }
            }, { e ->
                lastError = e
                if (needNavigate || delayElapsed) {
                    handleLoginResult()
                }
            })
            .addTo(getAutoDisposable())
    }

    /**
     * Routes on the stored login flag and an optional stored ApiResponseDialog. On success it
     * either shows that dialog here or opens HomeActivity. On failure it chooses a dialog by the
     * type of lastError.
     */
    private fun handleLoginResult() {
        val loginSuccess = LetsApplication.store.decodeBool("Login_Success", false)
        val dialog = LetsApplication.store.decodeParcelable("Register_Api_Response_Dialog", ApiResponseDialog::class.java)
        if (loginSuccess) {
            if (dialog != null) {
                if (dialog.mainshow == false) { // 不在主界面显示
                    // The dialog's retry logs in again with navigation.
                    AppDialogs.showApiErrorDialog("app30/device", dialog, retryMethod = {
                        authLogin(true)
                    })
                    // Removing the stored dialog keeps it from showing again on the next call.
                    LetsApplication.store.remove("Register_Api_Response_Dialog")
                } else { // 在主界面显示
                    val intent = Intent(requireActivity(), HomeActivity::class.java).apply {
                        putExtra("Register_Api_Dialog", dialog)
                    }
                    launchHome(intent)
                }
            } else {
                // Forwarded to HomeActivity; it is empty when no tip was stored.
                val tip = LetsApplication.store.decodeString("new_user_first_login_tip", "")
                val intent = Intent(requireActivity(), HomeActivity::class.java).apply {
                    putExtra("new_user_reward_tip", tip)
                }
                launchHome(intent)
            }
        } else {
            // With no recorded error, nothing is shown and the screen stays in its loading state.
            lastError?.let { e ->
                when (e) {
                    is APIUpgradeException -> {
                        val data = e.data
                        // A "dialog" key in the error data selects the server-described dialog;
                        // otherwise the upgrade info drives a confirm dialog with no negative
                        // button.
                        if (data != null && data.has("dialog")) {
                            val parsedDialog = ApiResponseDialog.parseFromJson(data)
                            if (parsedDialog != null) {
                                AppDialogs.showApiErrorDialog("app30/device", parsedDialog, retryMethod = {
                                    authLogin(true)
                                })
                            }
                        } else {
                            e.upgradeInfo?.let { info ->
                                AppDialogs.showConfirmDialog(
                                    title = requireActivity().getString(R.string.Q1),
                                    message = info.message.ifEmpty { requireActivity().getString(R.string.m1) },
                                    positive = info.button,
                                    autoDismiss = false,
                                    confirmPermission = {
                                        val url = info.apkDownLoadUrl
                                        if (url.startsWith("http", true)) {
                                            (requireActivity() as BaseSwipeBackActivity).downloadUpdate(
                                                UpdateInfo(versionName = "latest", url = url)
                                            )
                                        }
                                    },
                                    negative = null,
                                    autoDismissNeg = false,
                                    cancelPermission = {}
                                )
                            }
                        }
                    }
                    is APIResponseException -> {
                        val data2 = e.responseData
                        if (data2 != null && data2.has("dialog")) {
                            e.responseData?.let { responseData ->
                                val parsedDialog = ApiResponseDialog.parseFromJson(responseData)
                                if (parsedDialog != null) {
                                    AppDialogs.showApiErrorDialog("app30/device", parsedDialog, retryMethod = {
                                        authLogin(true)
                                    })
                                }
                            }
                        } else {
                            showLoginError(e) {
                                // For code -12 the retry waits until the agent-reset observable
                                // emits on the main thread. If the reset fails, its error is
                                // ignored and no retry happens.
                                if (e.code == -12) {
                                    ApiAgentManager.getInstance().getResetObservable()
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe({
                                            authLogin(true)
                                        }, { })
                                        .addTo(getAutoDisposable())
                                } else {
                                    authLogin(true)
                                }
                            }
                        }
                    }
                    else -> {
                        // Both buttons end the process; confirm first opens the privacy settings.
                        if (e.message.orEmpty().contains("MIUI ID ERROR")) {
                            AppDialogs.showConfirmDialog(
                                title = requireActivity().getString(R.string.C1),
                                message = requireActivity().getString(R.string.D0),
                                positive = requireActivity().getString(R.string.r0),
                                autoDismiss = true,
                                confirmPermission = {
                                    DeviceUtils.openPrivacySettings()
                                    DeviceUtils.killProcess()
                                },
                                negative = requireActivity().getString(R.string.n0),
                                autoDismissNeg = true,
                                cancelPermission = {
                                    DeviceUtils.killProcess()
                                }
                            )
                        } else {
                            // Any other failure gets the generic dialog whose confirm retries the
                            // login.
                            showLoginError(e) {
                                authLogin(true)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens HomeActivity with no transition animation, but only if the intent resolves. Start
     * failures are swallowed, and the current activity finishes either way.
     */
    private fun launchHome(intent: Intent) {
        requireActivity().overridePendingTransition(0, 0)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        val componentName = intent.resolveActivity(requireActivity().packageManager)
        if (componentName != null) {
            try { requireActivity().startActivity(intent) } catch (_: Exception) {}
        }
        activity?.finish()
    }

    private fun postProgress(duration: Long?, start: Int, end: Int) {
        // Skips the work when the fragment is detached or its activity is finishing.
        if (!isAdded || (activity?.isFinishing == true)) return

        // Moves the work to the UI thread so it can be called from any thread.
        activity?.runOnUiThread {
            binding?.apply {
                val view = tabs.include
                view.loadingLayout.visibility = View.VISIBLE
                progressAnimator?.end()
                progressAnimator = ValueAnimator.ofInt(start, end).apply {
                    // A null duration falls back to 4000 ms.
                    this.duration = duration ?: 4000

                    addUpdateListener { anim ->
                        progress = anim.animatedValue as Int
                        view.progressBar.progress = progress
                        // The message depends on the value: below 45 it shows e4, from 45 to 89 it
                        // shows f4, and at 90 or above it shows d4. At 90 or above, each update
                        // also starts a 500 ms timer that appends one, two or three dots chosen at
                        // random.
                        when {
                            progress < 45 -> {
                                // Animation frames can arrive after the fragment detaches, and
                                // requireActivity would throw then, so each branch checks again.
                                if (!isAdded || activity?.isFinishing == true) return@addUpdateListener
                                view.messageText.text = requireActivity().getString(R.string.e4)
                            }
                            progress in 45..89 -> {
                                if (!isAdded || activity?.isFinishing == true) return@addUpdateListener
                                view.messageText.text = requireActivity().getString(R.string.f4)
                            }
                            else -> {
                                if (!isAdded || activity?.isFinishing == true) return@addUpdateListener
                                val msgPrefix = requireActivity().getString(R.string.d4)
                                Observable.timer(500L, TimeUnit.MILLISECONDS)
                                    .flatMap {
                                        Observable.create<String> { emitter ->
                                            val text = arrayOf(".", "..", "...")[Random.Default.nextInt(3)]
                                            emitter.onNext(text)
                                            emitter.onComplete()
                                        }
                                    }
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe({
                                        view.messageText.text = "$msgPrefix$it"
                                    }, {
                                        // On error the prefix is shown without dots.
                                        view.messageText.text = msgPrefix
                                    })
                                    .addTo(getAutoDisposable())
                            }
                        }
                    }
                }
                progressAnimator?.start()
            }
        }
    }
}
