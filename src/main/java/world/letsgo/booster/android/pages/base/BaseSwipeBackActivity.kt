/*
 * Provides a common base for swipe-back activities. It sets the density when the context is
 * attached, sets up edge handling and the layout in a final onCreate, and runs the subclass's
 * initViews only once the application has a gid and has finished initializing. onDealError sends
 * each failure, by exception type, to a message dialog, the upgrade dialog, the rid-mismatch flow
 * or a snack bar. The dialog buttons lead into the retry, help-link, update-download and go-home
 * helpers, and the upgrade and update dialogs pass their URL to startUpdateDownload. Rx
 * subscriptions go into the disposables holder that onCreate binds to the lifecycle. Permission
 * requests store their context in fields that onRequestPermissionsResult reads back.
 */
package world.letsgo.booster.android.pages.base

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.core.content.ContextCompat
import app.account.api.ApiAgentManager
import app.state.GlobalState
import app.mivevex.AnalyticsEvents
import app.core.AppInstallChecker
import app.core.DeviceInfo
import app.core.DownloadHelper
import app.core.FileStorage
import app.core.SupportChat
import app.core.ViewUtils
import app.core2.DensityContextWrapper
import app.pages.addTo
import app.dialog.AppDialogs
import message.model.EventType
import message.model.EventMessage
import message.model.PermissionResultEvent
import app.format.LogFormatter
import app.log.LogWriter
import proxymanager.ProxyServiceManager
import proxymanager.VpnActionType
import app.provider.App
import app.jaltabex.LoadingDialogManager
import app.usecase.AccountUseCase
import app.usecase.DialogImageUseCase
import app.usecase.LocalImageCacheCleanUseCase
import app.usecase.UpdateInfoUseCase
import app.util.UiHelper
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.imid.swipebacklayout.lib.SwipeBackLayout
import me.imid.swipebacklayout.lib.app.SwipeBackActivity
import org.greenrobot.eventbus.EventBus
import java.util.concurrent.TimeUnit
import world.letsgo.booster.android.R
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.data.bean.APIUpgradeInfo
import world.letsgo.booster.android.data.bean.Account
import world.letsgo.booster.android.data.bean.UpdateInfo
import world.letsgo.booster.android.dialog.ApiNotificationManager
import world.letsgo.booster.android.exception.APIResponseException
import world.letsgo.booster.android.exception.APIUpgradeException
import world.letsgo.booster.android.exception.BaseException
import world.letsgo.booster.android.exception.RidNotMatchException
import world.letsgo.booster.android.pages.guide.GuideActivity
import world.letsgo.booster.android.pages.home.HomeActivity

/**
 * Holds activity-scoped state: the disposables holder, an active flag kept by onResume and onStop,
 * and the context of the pending permission request. Subclasses supply only the layout and
 * initViews.
 */
abstract class BaseSwipeBackActivity: SwipeBackActivity() {

    /**
     * Collects, through addTo, the subscriptions this class starts: the init wait, runDelayed,
     * checkUpdate, saveQrImage, the account refresh and the network-error handlers.
     */
    val disposables = AutoDisposable()

    /**
     * Starts true and is set back to true by onResume. onStop clears it only when UiHelper reports
     * that the app is not in the foreground.
     */
    var active = true

    /**
     * Stored by requestStoragePermission and sent with the PermissionResultEvent so the listener
     * can tell which caller asked. It stays null until the first request.
     */
    private var originTag: String? = null
    /**
     * Set by requestNotificationPermission. When it is true, the notification result opens the
     * support chat whether or not the permission was granted.
     */
    private var notifyWhenGranted = false
    private var keepScreenOn = false

    /**
     * The base context is replaced by the wrapper from
     * DensityContextWrapper(base).withDefaultDensity(base), so every resource lookup through this
     * activity goes through that wrapper.
     */
    public override fun attachBaseContext(base: Context) {
        super.attachBaseContext(DensityContextWrapper(base).withDefaultDensity(base))
    }

    /**
     * Layout resource that onCreate passes to setContentView before initViews can run.
     */
    abstract fun getLayoutId(): Int

    /**
     * Called from onCreate, either directly when init is already done or on each emission of the
     * application's init observable.
     */
    abstract fun initViews(savedInstanceState: Bundle?)

    /**
     * Positive action of the server-error dialog: it opens the support chat with the text of a
     * string resource and logs a main event. It shows no toast.
     */
    fun showServerErrorToast(activity: BaseSwipeBackActivity) {
        SupportChat.openIntercom(activity.getString(R.string.Q))
        AppDialogs.logAppDialogEvent("app-server-error", "main")
    }

    private fun reportServerErrorClose() {
        AppDialogs.logAppDialogEvent("app-server-error", "close")
    }

    fun showUnknownErrorToast(activity: BaseSwipeBackActivity) {
        SupportChat.openIntercom(activity.getString(R.string.w5))
        AppDialogs.logAppDialogEvent("app-unknown-error", "main")
    }

    private fun reportUnknownErrorClose() {
        AppDialogs.logAppDialogEvent("app-unknown-error", "close")
    }

    /**
     * Subscribes to the API agent's reset observable and calls retryApi on the main thread each
     * time it emits, ignoring errors. The subscription sits in the activity's disposables, so it
     * is released with them.
     */
    private fun retryOnNetworkError(activity: BaseSwipeBackActivity, retryApi: () -> Unit) {
        ApiAgentManager.getInstance().getResetObservable()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ retryApi.invoke() }, {  })
            .addTo(activity.disposables)
        AppDialogs.logAppDialogEvent("app-network-error", "main")
    }

    /**
     * Subscribes to the same reset observable but ignores both outcomes, so no retry follows. Only
     * the close event is logged.
     */
    private fun closeOnNetworkError(activity: BaseSwipeBackActivity) {
        ApiAgentManager.getInstance().getResetObservable()
            .subscribe({  }, {  })
            .addTo(activity.disposables)
        AppDialogs.logAppDialogEvent("app-network-error", "close")
    }

    /**
     * Returns true when the error is treated as handled: a dialog is shown or one is already open,
     * the M7100 case, an upgrade, a rid mismatch or a snack bar. It returns false only when
     * doDialog is false and the error is an APIResponseException with no open dialog, or an error
     * of another type. retryApi is used only by the positive button of the -12 network dialog.
     */
    fun onDealError(e: Throwable, doDialog: Boolean = true, retryApi: () -> Unit): Boolean {
        if (e is BaseException) {
            // Logging comes first, so every error is recorded before any branch can return.
            LogWriter.log(LogFormatter.formatInfo("onDeal ${e.code}, ${e.message}"))
        } else {
            LogWriter.log(LogFormatter.formatInfo("onDeal ${e.message}"))
        }
        if (e is APIResponseException) {
            // A notification dialog already on screen counts as handled, so repeated failures
            // don't stack dialogs. This check comes before doDialog, so it returns true even when
            // doDialog is false.
            if (ApiNotificationManager.instance.hasCurrentDialog()) return true
            if (!doDialog) return false
            // Compared with true because the flag is nullable; null and false both go on to the
            // code-based dialogs.
            if (e.isM7100Error == true) {
                return true
            }

            // -13: server error, -12: network error, anything else: unknown error
            when (e.code) {
                -13 -> {
                    // Each branch logs a show event first. Its two buttons then log main or close
                    // through the matching helper.
                    AppDialogs.logAppDialogEvent("app-server-error", "show")
                    AppDialogs.showMessageDialog(getString(R.string.D1),
                        LetsApplication.instance.getString(R.string.C1),
                        getString(R.string.v0),
                        false,
                        { showServerErrorToast(this) },
                        false,
                        getString(R.string.c0),
                        false,
                        { reportServerErrorClose() },
                        false
                    )
                }
                -12 -> {
                    AppDialogs.logAppDialogEvent("app-network-error", "show")
                    // Example: a call that fails with code -12, with no dialog open and doDialog
                    // true, shows this dialog and returns true. Only tapping the positive button
                    // calls retryApi, and only once the reset observable emits.
                    AppDialogs.showMessageDialog(getString(R.string.t1),
                        getString(R.string.s1),
                        getString(R.string.z0),
                        false,
                        { retryOnNetworkError(this, retryApi) },
                        false,
                        getString(R.string.n0),
                        false,
                        { closeOnNetworkError(this) },
                        false
                    )
                }
                else -> {
                    AppDialogs.logAppDialogEvent("app-unknown-error", "show")
                    AppDialogs.showMessageDialog(getString(R.string.i2),
                        LetsApplication.instance.getString(R.string.h2),
                        getString(R.string.v0),
                        false,
                        { showUnknownErrorToast(this) },
                        false,
                        getString(R.string.c0),
                        false,
                        { reportUnknownErrorClose() },
                        false
                    )
                }
            }
        } else if (e is APIUpgradeException) {
            // An upgrade error without upgradeInfo shows nothing but still returns true, even with
            // doDialog false.
            e.upgradeInfo?.let { showUpgradeDialog(it) }
        } else if (e is RidNotMatchException) {
            // The account-removal event is posted before the dialog. Whether this activity is the
            // home page is then passed as the logout flag.
            EventBus.getDefault().post(EventMessage(EventType.ACCOUNT_REMOVE, ""))
            handleRidMismatch(this is HomeActivity)
        } else {
            // For any other error, the message is shown as a snack bar, or a fixed string resource
            // when the message is null or empty.
            if (!doDialog) return false
            if (e.message.isNullOrEmpty()) {
                showSnackBar(resources.getString(R.string.U2))
            } else {
                showSnackBar(e.message)
            }
        }

        return true
    }

    /**
     * When the proxy status state equals 2, the VPN service is stopped with the auto style before
     * the dialog appears. Both buttons go home and finish this activity only when logout is false.
     */
    fun handleRidMismatch(logout: Boolean?) {
        val serviceStatus = ProxyServiceManager.getInstance().buildStatusEvent()
        if (serviceStatus.state == 2) {
            LogWriter.log(LogFormatter.formatInfo("gid not match rid auto disconnect: ${serviceStatus.state}"))
            ProxyServiceManager.getInstance().stopVpnService(VpnActionType.USER_ACTION_STYLE_AUTO)
        }

        AppDialogs.showMessageDialog(getString(R.string.d2),
            getString(R.string.Q0),
            getString(R.string.r0),
            false,
            { returnHomeAndFinish(logout, this) },
            false,
            getString(R.string.o0),
            false,
            { openHelpLink(logout, this) },
            false
        )
    }

    /**
     * Only an explicit false moves to the home page; true or null leave the current page in place.
     */
    private fun returnHomeAndFinish(logout: Boolean?, activity: BaseSwipeBackActivity) {
        if (logout == false) {
            activity.openHome()
            activity.finish()
        }
    }

    /**
     * Applies the same go-home rule as returnHomeAndFinish, then opens the help link whatever
     * logout is.
     */
    private fun openHelpLink(logout: Boolean?, activity: BaseSwipeBackActivity) {
        if (logout == false) {
            activity.openHome()
            activity.finish()
        }
        // The help URL is the q6 string with a fixed fragment replaced, ignoring case, by the
        // stored external_link value; a null value replaces it with nothing.
        val externalLink = LetsApplication.kv.getString("external_link", "")
        val helpUrl = activity.getString(R.string.q6).replace("intercom.help", externalLink ?: "", true)
        val uri = Uri.parse(helpUrl)
        val scheme = uri.scheme
        val host = uri.host
        // letsvpn2://cs links open the support chat instead of a browser
        if (scheme != null && scheme.equals("letsvpn2", true) && host != null && host.equals("cs", true)) {
            SupportChat.openIntercom(uri.getQueryParameter("message"))
        } else {
            val intent = Intent(Intent.ACTION_VIEW, uri)
            // The viewer starts only if some activity resolves the intent. A failed start is
            // swallowed, so the user sees nothing.
            if (intent.resolveActivity(activity.packageManager) != null) {
                try {
                    activity.startActivity(intent)
                } catch (e: Exception) {
                }
            }
        }
    }

    /**
     * The message falls back to a string resource when the server text is empty. The positive
     * label comes from the upgrade info as is, and the negative label is null.
     */
    fun showUpgradeDialog(apiUpgradeInfo: APIUpgradeInfo) {
        AppDialogs.showMessageDialog(getString(R.string.f2),
            apiUpgradeInfo.message.ifEmpty { getString(R.string.q1) },
            apiUpgradeInfo.button,
            false,
            { downloadUpgradeApk(apiUpgradeInfo, this) }, // onYes
            false,
            null,
            false,
            { dismissUpgradeDialog() }, // onNo
            false
        )
    }

    /**
     * Only URLs starting with http, in any case, are passed on; for any other URL the button does
     * nothing. The version name is fixed to latest, so the downloaded file name ends in
     * -latest.apk.
     */
    private fun downloadUpgradeApk(apiUpgradeInfo: APIUpgradeInfo, activity: BaseSwipeBackActivity) {
        val downloadUrl = apiUpgradeInfo.apkDownLoadUrl
        if (downloadUrl != null && downloadUrl.startsWith("http", true)) {
            val updateInfo = UpdateInfo(versionName = "latest", url = downloadUrl)
            activity.startUpdateDownload(updateInfo)
        }
    }

    private fun dismissUpgradeDialog() {
        // do nothing
    }

    /**
     * Asks for update info with the flag true, and a non-null updateInfo opens showUpdate. Errors
     * go to onDealError with dialogs on and an empty retry, so a network-error retry re-runs
     * nothing.
     */
    fun checkUpdate() {
        App.shared.updateUseCaseInfo.execute(UpdateInfoUseCase.RequestValues(true))
            .subscribe({ response: UpdateInfoUseCase.Response ->
                response.updateInfo?.let { showUpdate(it) }
            }) { throwable -> onDealError(throwable) {} }
            .addTo(disposables)
    }

    /**
     * The positive button downloads through startUpdateDownload; the negative one does nothing.
     */
    fun showUpdate(info: UpdateInfo) {
        AppDialogs.showMessageDialog(
            info.title,
            info.desc,
            resources.getString(R.string.F0),
            false,
            { installDownloadedUpdate(this, info) },  // onYes
            false,
            resources.getString(R.string.G0),
            false,
            { ignoreUpdateCancel() },
            false
        )
    }

    private fun installDownloadedUpdate(activity: BaseSwipeBackActivity, info: UpdateInfo) {
        activity.startUpdateDownload(info)
    }

    private fun ignoreUpdateCancel() {
        // do nothing
    }

    /**
     * Used only by the self-update branch of showUpdatePrompt. It opens the link through
     * AppInstallChecker instead of DownloadHelper.
     */
    private fun openDownloadUrl(activity: BaseSwipeBackActivity, info: UpdateInfo) {
        AppInstallChecker.openLink(activity, info.url)
    }


    private fun ignoreSelfUpdateCancel() {
        // do nothing
    }

    /**
     * Turns the cached qrSaveStorage value into image bytes through observeCachedValue, writes
     * them with FileStorage on the IO scheduler, then reports on the main thread. On any failure,
     * the cached image is cleaned, the key is removed and a dialog offers retry or cancel. Retry
     * calls this method again from the start; cancel calls saveImgError.
     */
    fun saveQrImage(context: Context, saveOrigin: String, saveImgSuccess: () -> Unit, saveImgError: () -> Unit) {
        observeCachedValue("qrSaveStorage")
            .compose(LoadingDialogManager.IoScheduler.transformer())
            .flatMap { entity ->
                Observable.create<Boolean> { emitter ->
                    if (FileStorage.saveImage(context, entity.byteArray)) {
                        // A successful write emits true once. A failed write becomes an error, so
                        // the error branch below runs.
                        emitter.onNext(true)
                        emitter.onComplete()
                    } else {
                        emitter.onError(Throwable("qrSaveStorage save error"))
                        emitter.onComplete()
                    }
                }.subscribeOn(Schedulers.io())
            }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError {
                // Runs before the error consumer below, so it can still read the key value that
                // the consumer then removes and pass it to the cleanup use case.
                LetsApplication.kv.getString("qrSaveStorage", null)?.let { key ->
                    App.shared.localImageCacheCleanUseCase.execute(
                        LocalImageCacheCleanUseCase.LocalImageCacheCleanRequest(key)
                    )
                }
            }
            .subscribe({
                AnalyticsEvents.trackSaveQrImage(saveOrigin)
                saveImgSuccess.invoke()
            }, {
                LogWriter.log(LogFormatter.formatInfo("Mivevex Dialog Show ${it.message}"))
                // With the key removed, a retry finds no cached value in observeCachedValue and
                // fetches it again through the account request.
                LetsApplication.kv.remove("qrSaveStorage")
                AnalyticsEvents.trackSaveQrImageError(saveOrigin)
                AppDialogs.showMessageDialog(
                    context.getString(R.string.j1),
                    context.getString(R.string.i1),
                    context.getString(R.string.z0),
                    false,
                    { saveQrImage(context, saveOrigin, { saveImgSuccess() }, { saveImgError() }) },
                    false,
                    context.getString(R.string.c0),
                    false,
                    { saveImgError() },
                    false
                )
            })
            .addTo(disposables)
    }

    /**
     * Emits the stored value for key if it is non-empty. Otherwise it runs the account request,
     * reads the key again once that succeeds, and fails with "<key> is null" if it is still empty.
     * The resulting string goes to dialogImageUseCase.fetchImage. Example: with qrSaveStorage
     * unset, one account call is made, and if that call stores the key, its value is fetched.
     */
    fun observeCachedValue(key: String): Observable<DialogImageUseCase.ImageResponse> {
        return Observable.create<String> { emitter ->
            val cached = LetsApplication.kv.getString(key, null)
            if (!cached.isNullOrEmpty()) {
                emitter.onNext(cached)
                emitter.onComplete()
            } else {
                App.shared.accountUseCaseInfo.execute(AccountUseCase.AccountRequest())
                    .subscribe({
                        val retry = LetsApplication.kv.getString(key, null)
                        if (!retry.isNullOrEmpty()) {
                            emitter.onNext(retry)
                            emitter.onComplete()
                        } else {
                            emitter.onError(Throwable("$key is null"))
                            emitter.onComplete()
                        }
                    }, {
                        emitter.onError(it)
                        emitter.onComplete()
                    })
                    .let { refresh -> Disposable.fromAction(refresh::dispose) }
                    .addTo(disposables)
            }
        }.subscribeOn(Schedulers.io())
            .flatMap { App.shared.dialogImageUseCase.fetchImage(DialogImageUseCase.ImageRequestValues(true, it)) }
    }

    /**
     * Picks the dialog by URL. If the URL contains this app's package name, in any case, a fixed
     * self-update dialog opens the link through openDownloadUrl and neither caller listener is
     * used. Otherwise the update-info dialog downloads and then calls positiveClickListener, or
     * calls negativeClickListener.
     */
    fun showUpdatePrompt(
        updateInfo: UpdateInfo,
        positiveClickListener: () -> Unit,
        negativeClickListener: () -> Unit,
    ) {
        if (updateInfo.url.contains(packageName, true)) {
            AppDialogs.showMessageDialog(
                getString(R.string.f2),
                getString(R.string.l1),
                getString(R.string.B),
                false,
                { openDownloadUrl(this, updateInfo) },
                false,
                resources.getString(R.string.G0),
                false,
                { ignoreSelfUpdateCancel() },
                false
            )
        } else {
            AppDialogs.showMessageDialog(
                updateInfo.title,
                updateInfo.desc,
                resources.getString(R.string.F0),
                false,
                { installDownloadedUpdate(this, updateInfo); positiveClickListener() },  // onYes
                false,
                resources.getString(R.string.G0),
                false,
                { negativeClickListener() },
                false
            )
        }
    }

    /**
     * Same as startUpdateDownload, under another name.
     */
    fun downloadUpdate(updateInfo: UpdateInfo) = startUpdateDownload(updateInfo)

    /**
     * Decision order: a non-http URL removes the stored update keys and stops. On a Play build on
     * the devices DeviceInfo checks, the URL is only opened as a link. Otherwise DownloadHelper
     * downloads an APK together with the md5, and the returned state chooses the follow-up.
     */
    fun startUpdateDownload(updateInfo: UpdateInfo) {
        val downloadUrl = updateInfo.url
        if (!downloadUrl.startsWith("http", true)) {
            LetsApplication.kv.remove("user_has_check_update")
            LetsApplication.kv.remove("app_version_updateInfo")
            return
        }
        if (DownloadHelper.getInstance().isPlayBuild &&
            (DeviceInfo.isHuaweiOrHonor() || DeviceInfo.isGoogleDevice)) {
            val uri = Uri.parse(downloadUrl)
            val scheme = uri.scheme
            if (scheme != null && scheme.equals("letsvpn2", true)) {
                val host = uri.host
                if (host != null && host.equals("cs", true)) {
                    SupportChat.openIntercom(uri.getQueryParameter("message"))
                    return
                }
            }
            val intent = Intent(Intent.ACTION_VIEW, uri)
            if (intent.resolveActivity(packageManager) != null) {
                try {
                    startActivity(intent)
                } catch (e: Exception) {
                }
            }
            return
        }
        // Returns a Long state. -3, -2 and 0 fall back to opening the URL as a link; -1 and every
        // other value only show a long toast, with one of two messages.
        val downloadState = DownloadHelper.getInstance().download(
            this, downloadUrl, "LetsVPN-${updateInfo.versionName}.apk",
            updateInfo.md5, "LetsVPN"
        )
        LogWriter.log(LogFormatter.formatEvent("downLoading... state: $downloadState url: $downloadUrl"))
        when(downloadState) {
            -3L, -2L, 0L -> {
                // Repeats the cs-link and viewer handling of the Play-build branch, including the
                // swallowed start failure.
                if (!TextUtils.isEmpty(downloadUrl)) {
                    val uri = Uri.parse(downloadUrl)
                    val scheme = uri.scheme
                    if (scheme != null && scheme.equals("letsvpn2", true)) {
                        val host = uri.host
                        if (host != null && host.equals("cs", true)) {
                            SupportChat.openIntercom(uri.getQueryParameter("message"))
                            return
                        }
                    }
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    if (intent.resolveActivity(packageManager) != null) {
                        try {
                            startActivity(intent)
                        } catch (e: Exception) {
                        }
                    }
                }
            }
            -1L -> Toast.makeText(this, resources.getString(R.string.I5), Toast.LENGTH_LONG).show()
            else -> Toast.makeText(this, resources.getString(R.string.J5), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Always true from Android 10; below that, the write-external-storage grant is checked against
     * the application context.
     */
    fun canWriteStorage() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        true
    } else ContextCompat.checkSelfPermission(LetsApplication.instance,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED

    /**
     * Does nothing below Android 6, so no PermissionResultEvent is posted there. The stored
     * originTag goes with the result.
     */
    fun requestStoragePermission(originTag: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.originTag = originTag
            requestPermissions(GlobalState.permissions, REQUEST_CODE_PERMISSION_EXTERNAL_STORAGE)
        }
    }

    /**
     * Does nothing below Android 13, so no result callback follows. The flags are stored for
     * onRequestPermissionsResult.
     */
    fun requestNotificationPermission(
        notifyWhenGranted: Boolean,
        keepScreenOn: Boolean,
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.notifyWhenGranted = notifyWhenGranted
            this.keepScreenOn = keepScreenOn
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_CODE_PERMISSION_POST_NOTIFICATION)
        }
    }

    /**
     * Starts the home page only if the intent resolves, and a failed start is swallowed. Callers
     * finish this activity themselves.
     */
    fun openHome() {
        val intent = Intent(this, HomeActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        if (intent.resolveActivity(packageManager) != null) {
            try {
                startActivity(intent)
            } catch (e: Exception) {
            }
        }
    }

    /**
     * False once the activity is finishing or destroyed, so async callbacks can check it before
     * touching the UI.
     */
    fun isAlive(): Boolean {
        return !isDestroyed && !isFinishing
    }

    /**
     * Whether a page acts on the query parameters of the link it was opened with: only the app's
     * own links (scheme letsvpn2, any case) are taken.
     */
    fun handleLoginUri(uri: Uri): Boolean = uri.scheme.equals("letsvpn2", true)

    /**
     * Whether the app may read the user's images: READ_MEDIA_IMAGES from Android 13, the external
     * storage read permission below that.
     */
    fun hasReadMediaPermission(): Boolean = ContextCompat.checkSelfPermission(this,
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_IMAGES
        else Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED

    /**
     * A null message shows nothing. The duration is widened to Long, and null is passed through
     * unchanged.
     */
    fun showSnackBar(message: String?, duration: Int? = null) {
        if (message != null) {
            ApiNotificationManager.instance.showToastMessage(message, duration?.toLong())
        }
    }

    /**
     * Runs task on the main thread after delay milliseconds. Timer errors are ignored, and the
     * timer sits in the activity's disposables.
     */
    fun runDelayed(delay: Long, task: () -> Unit) {
        Observable.timer(delay, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { task.invoke() },
                { }
            )
            .addTo(disposables)
    }

    /**
     * Standard-level users are reset to smart streaming and the default line area.
     * Returns the smart-stream flag, the selected area and whether anything was changed.
     */
    suspend fun checkLineSettings(): Triple<Boolean, String?, Boolean> = withContext(Dispatchers.IO) {
        val userCurrentLevel = Account().userCurrentLevel
        val isSmartStream = LetsApplication.kv.getBoolean("is_smart_stream", true)
        val selectedArea = LetsApplication.kv.getString("user_select_line_area", "00")
        var changed = false
        // Example: a standard user with smart stream false and area "05" has both reset and gets
        // (true, "00", true). Any other level gets the stored values and false.
        if (userCurrentLevel == "standard") {
            val isDefaultArea = selectedArea == "00"
            if (!isSmartStream) {
                LetsApplication.kv.putBoolean("is_smart_stream", true)
            }
            if (!isDefaultArea) {
                LetsApplication.kv.putString("user_select_line_area", "00")
            }
            if (!isSmartStream || !isDefaultArea) {
                changed = true
            }
        }
        // Read back after the writes, so the result reflects any reset.
        val currentArea = LetsApplication.kv.getString("user_select_line_area", "00")
        val currentSmartStream = LetsApplication.kv.getBoolean("is_smart_stream", true)
        Triple(currentSmartStream, currentArea, changed)
    }

    /**
     * Subclasses cannot override this; they supply getLayoutId and initViews. Outside Firebase
     * Test Lab, initViews runs only if the app has a non-zero gid (or this is
     * the guide page). If initialization has not finished yet, initViews waits for createInitObservable.
     */
    final override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Below Android 15, the status bar is made transparent and swipe-back works from the left
        // edge. From 15 on, swipe-back is off and enableEdgeToEdge is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            UiHelper.setTransparentStatusBar(this)
            swipeBackLayout.setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT)
        } else {
            setSwipeBackEnable(false)
        }

        // Bind before anything below calls addTo, so the createInitObservable subscription is dropped
        // with this activity's lifecycle.
        disposables.bind(lifecycle)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            enableEdgeToEdge()
        }
        // The layout is set before initViews on every path, so subclasses can look up views there.
        setContentView(getLayoutId())
        ViewUtils.applyContentStyle(this)
        val application = LetsApplication.instance
        if (Settings.System.getString(contentResolver, "firebase.test.lab") != "true") {
            if (application.gid != 0L || this is GuideActivity) {
                // Once init is done, initViews runs at once. Otherwise it runs on the init
                // observable's emission, and an error there is ignored, leaving the page without
                // initViews.
                if (application.isInitDone) {
                    initViews(savedInstanceState)
                    return
                }
                application.createInitObservable()
                    .subscribe({ initViews(savedInstanceState) }, { })
                    .addTo(disposables)
                return
            }
            // no gid yet: restart from the guide page
            val reference = application.currentActivityRef
            // The guide page is started from the application's current activity, which may not be
            // this one, and that activity is then finished. If the reference is null or cleared,
            // nothing happens and this page keeps only its layout.
            if (reference != null) {
                val activity = reference.get() as Activity?
                if (activity != null) {
                    val intent = Intent(activity, GuideActivity::class.java)
                    // NEW_TASK together with CLEAR_TASK replaces the whole task with the guide
                    // page.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    if (intent.resolveActivity(activity.packageManager) != null) {
                        try {
                            activity.startActivity(intent)
                        } catch (e: Exception) {
                        }
                    }
                    activity.finish()
                }
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            REQUEST_CODE_PERMISSION_EXTERNAL_STORAGE -> {
                // Only the first result is checked. An empty array, as from a cancelled request,
                // counts as not granted.
                val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
                val neverShow = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The value posted as neverShow is the platform's rationale flag for the write
                    // permission, as returned.
                    shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                } else false
                EventBus.getDefault().post(PermissionResultEvent(originTag, granted, neverShow))
            }
            REQUEST_CODE_PERMISSION_POST_NOTIFICATION -> {
                val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
                val neverShow = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)
                } else false
                // The stored flag is set to false only when the permission is denied and the
                // rationale call returns false. Nothing is written when it is granted.
                if (!granted && !neverShow) {
                    LetsApplication.kv.putBoolean("Granted_Post_Notification_Perm", false)
                }
                // The chat opens whatever the result was.
                if (notifyWhenGranted) {
                    SupportChat.openIntercom()
                }
            }
            else -> { }
        }
    }

    public override fun onResume() {
        super.onResume()
        if (!active) {
            active = true
        }
    }

    public override fun onStop() {
        super.onStop()
        // active stays true while another of the app's activities is in front.
        if (!UiHelper.isAppInForeground()) {
            active = false
        }
    }

    companion object {
        /**
         * Request codes that route results in onRequestPermissionsResult; any other code is
         * ignored there.
         */
        private const val REQUEST_CODE_PERMISSION_EXTERNAL_STORAGE = 101
        private const val REQUEST_CODE_PERMISSION_POST_NOTIFICATION = 103
    }
}
