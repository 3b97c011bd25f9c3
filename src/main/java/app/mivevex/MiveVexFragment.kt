/*
 * Shows a stored QR image on screen, saves a second stored QR image to the gallery on request, and
 * opens social links from four image buttons. The view is set up in onViewCreated, which loads the
 * share image into imageThree and registers for EventBus messages. A tap on the save button either
 * starts the save or asks for storage permission. The permission result comes back later as a
 * PermissionResultEvent through onMessageEvent, which then resumes the save. Image loads, decodes
 * and gallery writes go through queryQrImage and onQrBitmapReady, and every failure removes the
 * stored value under that key before any retry.
 */
package app.mivevex

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.account.api.ApiAgentManager
import app.core.BitmapConverter
import app.googlepay.NetworkType
import app.logging.AppLogger
import app.log.Logger2
import app.pages.BasePageFragment
import app.pages.addTo
import app.ui.binding.MainScreenBinding
import app.usecase.DialogImageUseCase
import app.dialog.AppDialogs
import app.util.NotificationDialogs
import app.util.FileUtils
import app.util.UiHelper
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import message.model.EventType
import message.model.EventMessage
import message.model.PermissionResultEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import world.letsgo.booster.android.R
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.exception.BaseException
import world.letsgo.booster.android.pages.base.BaseSwipeBackActivity

class MiveVexFragment : BasePageFragment(), View.OnClickListener {


    /**
     * Set in onCreateView and cleared in onDestroyView, so every use is null-safe and does nothing
     * while no view exists.
     */
    private var binding: MainScreenBinding? = null

    /**
     * Read from the host intent's "Origin" extra in onViewCreated and passed to the screen and
     * link analytics; it stays null if the extra is absent.
     */
    private var origin: String? = null

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent != null) {
            handleIntentData(intent)
        }
    }

    /**
     * Passes the intent's data URI to the host activity's handleLoginUri; it returns quietly when
     * there is no data or the host is not a BaseSwipeBackActivity.
     */
    private fun handleIntentData(intent: Intent?) {
        if (intent == null) return

        val data = intent.data ?: return
        val activity: BaseSwipeBackActivity = activity as? BaseSwipeBackActivity ?: return
        activity.handleLoginUri(data)
    }

    /**
     * Each call records a save-error analytics event, then shows a confirm dialog whose retry
     * button runs action and whose cancel button does nothing.
     */
    private fun showDownloadFailDialog(action: () -> Unit) {
        AnalyticsEvents.trackSaveQrImageError("anti_lost_main")
        val activity = activity ?: return
        AppDialogs.showConfirmDialog(
            activity.getString(R.string.dialog_down_fail_title),
            activity.getString(R.string.dialog_down_fail_content),
            activity.getString(R.string.retry),
            false,
            { action.invoke() },
            activity.getString(R.string.cancel),
            false,
            { },
        )
    }

    /**
     * The key selects both the stored value and the outcome: KEY_QR_SHARE_IMAGE with useAsBitmap
     * true fills imageThree, and KEY_QR_SAVE_STORAGE with false writes to the gallery; if
     * observeCachedValue returns null, nothing subscribes.
     */
    private fun queryQrImage(useAsBitmap: Boolean, fileName: String) {
        val activity = activity as? BaseSwipeBackActivity ?: return
        // The result is delivered on the main thread and the subscription goes into
        // autoDisposable, so it is released with the fragment.
        activity.observeCachedValue(fileName)
            ?.compose(
                NetworkType.current()
            )
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe({ onQrBitmapReady(useAsBitmap, fileName, it) }, { onQueryError(useAsBitmap, fileName, it) })
            ?.addTo(autoDisposable)
    }

    private fun onQrBitmapReady(useAsBitmap: Boolean, fileName: String, resp: DialogImageUseCase.ImageResponse) {
        // A null bitmap means the bytes could not be decoded, so the stored value is treated as
        // bad.
        val bitmap = BitmapConverter.decodeBitmap(resp.byteArray, null, null)
        if (bitmap == null) {
            LetsApplication.store.remove(fileName)
            // Failures for the share image are silent apart from the log, while the save image
            // offers a retry dialog; for example, a bad "qrSaveStorage" value removes it and
            // retrying calls queryQrImage(false, "qrSaveStorage").
            if (!fileName.equals(KEY_QR_SHARE_IMAGE, ignoreCase = true)) {
                showDownloadFailDialog { queryQrImage(useAsBitmap, fileName) }
            }
            Logger2.log(AppLogger.formatAppError("Base64 To Bitmap Failed"))
            return
        }

        if (useAsBitmap) {
            binding?.imageThree?.setImageBitmap(bitmap)
        } else {
            val activity = activity ?: return
            // The gallery write runs on the IO scheduler and its Boolean result is handled on the
            // main thread, where the snackbar and dialog calls are made.
            Observable.create<Boolean> { emitter ->
                emitter.onNext(FileUtils.saveBitmapToGallery(activity, bitmap))
                emitter.onComplete()
            }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(
                    { result: Boolean ->
                        if (result) {
                            AnalyticsEvents.trackSaveQrImage("anti_lost_main")
                            showSnackBar(
                                activity.getString(R.string.save_success),
                                SNACK_TIME_SHORT, false
                            )
                        } else {
                            // A false result from saveBitmapToGallery is handled like a thrown
                            // error: the stored value is removed and a retry is offered.
                            LetsApplication.store.remove(fileName)
                            showDownloadFailDialog { queryQrImage(useAsBitmap, fileName) }
                        }
                    }
                ) { throwable: Throwable ->
                    LetsApplication.store.remove(fileName)
                    showDownloadFailDialog { queryQrImage(useAsBitmap, fileName) }
                    Logger2.log(AppLogger.formatAppError(throwable.message.toString()))
                }
                .addTo(autoDisposable)
        }
    }

    /**
     * Every load error is logged with the key and always removes the stored value, but only the
     * save image gets the retry dialog.
     */
    private fun onQueryError(useAsBitmap: Boolean, fileName: String, e: Throwable) {
        Logger2.log(AppLogger.formatAppError(fileName + " " + e.message))
        LetsApplication.store.remove(fileName)
        if (!fileName.equals(KEY_QR_SHARE_IMAGE, ignoreCase = true)) {
            showDownloadFailDialog {
                // For a BaseException with code -12, the retry first subscribes to the reset
                // observable and reloads only when it emits; an error from it is dropped, so no
                // reload happens.
                if (e is BaseException && e.code == -12) {
                    ApiAgentManager.getInstance().getResetObservable()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ queryQrImage(useAsBitmap, fileName) }, { })
                        .addTo(autoDisposable)
                } else {
                    queryQrImage(useAsBitmap, fileName)
                }
            }
        }
    }

    /**
     * Order matters: the click listeners need binding, the first load needs the view, and EventBus
     * registration must come before a permission result can arrive.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        handleIntentData(requireActivity().intent)
        binding?.let {
            // A hard cast, unlike the other lookups in this class: if the host is not a
            // BaseSwipeBackActivity, this throws.
            val activity = activity as BaseSwipeBackActivity
            activity.setSupportActionBar(it.toolbar)
            activity.supportActionBar?.let { bar ->
                bar.setDisplayHomeAsUpEnabled(true)
                bar.setElevation(
                    UiHelper.dpToPx(
                        requireContext(), 4f
                    )
                )
            }
            it.toolbar.setNavigationOnClickListener { requireActivity().finish() }
            it.actionButton.setOnClickListener(this@MiveVexFragment)
            it.imageOne.also { imageOne ->
                UiHelper.setRippleBackground(imageOne)
                imageOne.setOnClickListener(this)
            }
            it.imageTwo.also { imageTwo ->
                UiHelper.setRippleBackground(imageTwo)
                imageTwo.setOnClickListener(this)
            }
            it.imageFive.also { imageFive ->
                UiHelper.setRippleBackground(imageFive)
                imageFive.setOnClickListener(this)
            }
            it.imageFour.also { imageFour ->
                UiHelper.setRippleBackground(imageFour)
                imageFour.setOnClickListener(this)
            }
        }
        activity?.intent?.let { intent ->
            origin = intent.getStringExtra(KEY_ORIGIN)
        }
        AnalyticsEvents.trackScreenMiveVex(origin)
        queryQrImage(true, KEY_QR_SHARE_IMAGE)
        // The guard prevents a second registration when the view is created again in the same
        // instance, because unregistering happens only in onDestroy.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        // Sets this flag to true on every view creation.
        LetsApplication.store.putBoolean(KEY_USER_INPUT_ANTI_LOST_PAGE, true)
    }

    override fun onClick(v: View?) {
        v ?: return
        // The save button, the actionButton, and the four image buttons share this handler; any
        // other id falls through and does nothing.
        when (v.id) {
            R.id.n -> {
                AnalyticsEvents.trackDownloadContactImage("anti_lost_main")
                val activity = activity as? BaseSwipeBackActivity ?: return
                val hasPerm = activity.hasReadMediaPermission()
                AnalyticsEvents.trackScanPermDownload("anti_lost_main", hasPerm)
                // Without permission, the request is tagged "QrLocalSaveFragment" so that
                // onMessageEvent can recognise its own result and continue the save.
                if (!hasPerm) {
                    activity.requestStoragePermission("QrLocalSaveFragment")
                } else {
                    queryQrImage(false, KEY_QR_SAVE_STORAGE)
                }
            }

            R.id.z0 -> {
                AnalyticsEvents.trackSocialMediaUrl(origin, "Instagram")
                val context = requireContext()
                val uri = Uri.parse("https://www.instagram.com/exampleapp/")
                // Links in the app's own scheme are only followed once an account id is set
                if (LetsApplication.instance.gid == 0L && uri.scheme?.startsWith("letsvpn2") == true) {
                    return
                }
                // A link with the app's own scheme and host "cs" opens customer service with its
                // "message" query parameter instead of an external view.
                if (uri.scheme.equals("letsvpn2", ignoreCase = true) && uri.host.equals("cs", ignoreCase = true)) {
                    NotificationDialogs.openCustomerService(context, uri.getQueryParameter("message"))
                    return
                }
                val intent = Intent(Intent.ACTION_VIEW, uri)
                // The view intent starts only if some activity resolves it, and any exception from
                // startActivity is swallowed, so a tap with no handler does nothing.
                if (intent.resolveActivity(context.packageManager) != null) {
                    try {
                        context.startActivity(intent)
                    } catch (e: Exception) {
                        // A failed start is ignored
                    }
                }
            }

            R.id.w0 -> {
                AnalyticsEvents.trackSocialMediaUrl(origin, "FaceBook")
                val context = requireContext()
                val uri = Uri.parse("https://www.facebook.com/exampleapp/")
                // Links in the app's own scheme are only followed once an account id is set
                if (LetsApplication.instance.gid == 0L && uri.scheme?.startsWith("letsvpn2") == true) {
                    return
                }
                if (uri.scheme.equals("letsvpn2", ignoreCase = true) && uri.host.equals("cs", ignoreCase = true)) {
                    NotificationDialogs.openCustomerService(context, uri.getQueryParameter("message"))
                    return
                }
                val intent = Intent(Intent.ACTION_VIEW, uri)
                if (intent.resolveActivity(context.packageManager) != null) {
                    try {
                        context.startActivity(intent)
                    } catch (e: Exception) {
                        // A failed start is ignored
                    }
                }
            }

            R.id.H0 -> {
                AnalyticsEvents.trackSocialMediaUrl(origin, "Telegram")
                val context = requireContext()
                val uri = Uri.parse("https://t.me/exampleapp")
                // Links in the app's own scheme are only followed once an account id is set
                if (LetsApplication.instance.gid == 0L && uri.scheme?.startsWith("letsvpn2") == true) {
                    return
                }
                if (uri.scheme.equals("letsvpn2", ignoreCase = true) && uri.host.equals("cs", ignoreCase = true)) {
                    NotificationDialogs.openCustomerService(context, uri.getQueryParameter("message"))
                    return
                }
                val intent = Intent(Intent.ACTION_VIEW, uri)
                if (intent.resolveActivity(context.packageManager) != null) {
                    try {
                        context.startActivity(intent)
                    } catch (e: Exception) {
                        // A failed start is ignored
                    }
                }
            }

            R.id.I0 -> {
                AnalyticsEvents.trackSocialMediaUrl(origin, "Twitter")
                val context = requireContext()
                val uri = Uri.parse("https://twitter.com/exampleapp")
                // Links in the app's own scheme are only followed once an account id is set
                if (LetsApplication.instance.gid == 0L && uri.scheme?.startsWith("letsvpn2") == true) {
                    return
                }
                if (uri.scheme.equals("letsvpn2", ignoreCase = true) && uri.host.equals("cs", ignoreCase = true)) {
                    NotificationDialogs.openCustomerService(context, uri.getQueryParameter("message"))
                    return
                }
                val intent = Intent(Intent.ACTION_VIEW, uri)
                if (intent.resolveActivity(context.packageManager) != null) {
                    try {
                        context.startActivity(intent)
                    } catch (e: Exception) {
                        // A failed start is ignored
                    }
                }

            }
        }
    }

    /**
     * Inflates a binding without attaching it to the container; the root is returned, and
     * getContentView exposes bodyLayout.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        binding = MainScreenBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onViewCreated, so results are still delivered while the
        // view is torn down and rebuilt.
        EventBus.getDefault().unregister(this)
    }

    /**
     * Delivered on the main thread, so the dialogs and queryQrImage can be called directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(message: EventMessage) {
        // The event is cast only after its type matches; other message types are ignored.
        if (message.messageType === EventType.REQUEST_RW_RESULT) {
            val event: PermissionResultEvent = message as PermissionResultEvent
            val activity = activity
            if (activity != null && activity.isFinishing) {
                return
            }
            // The tag check is case-insensitive, so results for requests made by other screens are
            // ignored.
            if (!"QrLocalSaveFragment".equals(
                    event.fragmentTag, true
                )
            ) return

            // There are three outcomes: granted resumes the save, denied with a rationale shows a
            // dialog whose confirm asks again, and permanently denied shows a labelled dialog
            // whose callbacks only record analytics.
            if (event.isGranted) {
                queryQrImage(false, KEY_QR_SAVE_STORAGE)
            } else if (event.shouldShowRationale()) {
                if (activity != null) {
                    AnalyticsEvents.trackDownloadPermRequest("anti_lost_main", true)
                    AppDialogs.showPermissionDialog(
                        context = activity,
                        confirmPermission = {
                            (getActivity() as? BaseSwipeBackActivity)?.requestStoragePermission("QrLocalSaveFragment")
                            AnalyticsEvents
                                .trackDownloadPermResult("anti_lost_main", true, true)
                        },
                        cancelPermission = {
                            AnalyticsEvents
                                .trackDownloadPermResult("anti_lost_main", true, false)
                        }
                    )
                }
            } else {
                // requireActivity throws if the fragment is detached, whereas the rationale branch
                // checks activity for null instead.
                val fragmentActivity = requireActivity()
                AnalyticsEvents.trackDownloadPermRequest("anti_lost_main", false)
                AppDialogs.showPermissionDialogWithLabel(
                    fragmentActivity,
                    {
                        AnalyticsEvents
                            .trackDownloadPermResult("anti_lost_main", false, result = true)
                    },
                    {
                        AnalyticsEvents
                            .trackDownloadPermResult("anti_lost_main", false, result = false)
                    }
                )
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs the same intent handling as onViewCreated, so the host's current intent data
        // reaches handleLoginUri on each start as well.
        handleIntentData(requireActivity().intent)
    }


    /**
     * The tag returned here is used by BasePageFragment.
     */
    override fun getLogTag(): String {
        return "anti-lost"
    }

    override fun getContentView(): View? {
        return binding?.bodyLayout
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    companion object {
        private const val KEY_ORIGIN = "Origin"
        /**
         * Keys into LetsApplication.store for the two QR images; comparisons with
         * KEY_QR_SHARE_IMAGE ignore case.
         */
        private const val KEY_QR_SHARE_IMAGE = "qrShareImage"
        private const val KEY_QR_SAVE_STORAGE = "qrSaveStorage"
        private const val KEY_USER_INPUT_ANTI_LOST_PAGE = "userInputMiveVexPage"
        /**
         * Passed to showSnackBar as its time argument after a successful save.
         */
        private const val SNACK_TIME_SHORT = 1000
    }
}
