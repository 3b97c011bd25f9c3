/*
 * Shows a referral screen that loads referrer statistics, renders them as size- and color-spanned
 * text in a toolbar header, and lets the user share an invite text or a QR image. initView wires
 * click listeners, fills the rule text, starts a non-forced load, handles any deep link on the
 * host activity's intent, reports a page view and registers for EventBus messages; onStart then
 * forces a refreshed load. Loaded data fills the shareInfo and qrCodeImg fields, which the click
 * handlers read later. Sharing the image needs media permission; when it is missing, the activity
 * requests it and the result returns as a bus event that onMessEvent matches by the tag
 * "RecommendFragment". The view binding lives from onCreateView to onDestroyView, which also
 * unregisters from the bus.
 */
package referral

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import app.di.AppContainer
import message.model.EventType
import message.model.EventMessage
import message.model.PermissionResultEvent
import app.log.Logger2
import app.logging.AppLogger
import app.pages.BasePageFragment
import app.pages.addTo
import app.ui.binding.ToolbarContentBinding
import app.usecase.ReferrersLoadUseCase
import app.dialog.AppDialogs
import app.core.BitmapConverter
import app.util.NotificationDialogs
import app.util.UiHelper
import io.reactivex.rxjava3.core.Observable
import analytics2.EventParams
import analytics2.EventTracker
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import io.reactivex.rxjava3.schedulers.Schedulers
import world.letsgo.booster.android.R
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.data.bean.ReferrersData
import world.letsgo.booster.android.pages.base.BaseSwipeBackActivity
import world.letsgo.booster.android.pages.recommend.list.RecommendListActivity
import java.text.DecimalFormat

class ReferralFragment : BasePageFragment(), View.OnClickListener {
    /**
     * Base64-encoded image bytes from the last loaded referrers data; null or empty hides the
     * primary header button and makes shareQrCodeImage end in its error handler.
     */
    private var qrCodeImg: String? = null
    override fun getLogTag(): String = "referral"
    override fun getContentView(): View? = binding?.content
    private var binding: ToolbarContentBinding? = null
    /**
     * Read from the "Origin" extra in handleIntent and sent with the page view report; stays null
     * when no intent was handled.
     */
    private var origin: String? = null

    /**
     * Invite text from the last load; while it is null, share falls back to a string resource and
     * copy to an empty string.
     */
    private var shareInfo: String? = null
    /**
     * Set when initView runs; button and copy events report the milliseconds elapsed since then.
     */
    private var startTime: Long = 0


    /**
     * Reuses the same deep-link handling as initView for intents delivered to an already running
     * page.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        if (intent == null) {
            return
        }
        // The origin is read even when there is no data URI, so the page view report can carry it.
        origin = intent.getStringExtra("Origin")
        val uri = intent.data ?: return
        val activity = activity as BaseSwipeBackActivity
        val res = activity.handleLoginUri(uri)
        if (res) {
            val jump = uri.getQueryParameter("jump")
            if (uri.getBooleanQueryParameter("upgrade", false)) {
                val parent: BaseSwipeBackActivity = requireActivity() as BaseSwipeBackActivity
                parent.checkUpdate()
            }
            if (uri.getBooleanQueryParameter("open", false)) {
                val context: Context = requireContext()
                val dialogs = NotificationDialogs
                dialogs.showNotificationDialog(context, false)
            }
            // The run block gives the jump handling a label, so each early return@run still
            // reaches the data reset below.
            run {
                if (!TextUtils.isEmpty(jump) && (jump?.startsWith("http", true) == true || jump?.startsWith("letsvpn2:", true) == true)) {
                    val context: Context = requireContext()
                    val jumpUri = Uri.parse(jump)
                    if (LetsApplication.instance.gid == 0L && jumpUri?.scheme?.contains("letsvpn2") == true) {
                        return@run
                    }
                    if (jumpUri.scheme.equals("letsvpn2", true) && jumpUri.host.equals(
                            "cs",
                            true
                        )
                    ) {
                        val message: String? = jumpUri.getQueryParameter("message")
                        NotificationDialogs.openCustomerService(context, message)
                        return@run
                    }
                    val jumpIntent = Intent("android.intent.action.VIEW", jumpUri)
                    val name = jumpIntent.resolveActivity(context.packageManager)
                    if (name != null) {
                        try {
                            context.startActivity(jumpIntent)
                        } catch (e: Exception) {
                        }
                    }
                }
            }
            // Clearing the data makes a later pass over the same intent stop at the null URI
            // check, so the link is not acted on twice.
            intent.data = null
        }
    }

    /**
     * Loads referrers through the login service, passing forceRefresh in the request values;
     * initView calls it with false and onStart with true. A response without referrersData changes
     * nothing. On failure, onError gets the throwable, the flag and a retry lambda that repeats
     * this call with the same flag. The subscription is added to autoDisposable, tying it to the
     * page's disposal.
     */
    private fun execReferrer(forceRefresh: Boolean) {
        val container = AppContainer.instance
        val service = container.loginService
        val reqValues = ReferrersLoadUseCase.ReferrersRequestValues(forceRefresh)
        val subscriber = service.execute(reqValues).subscribe(
            { resp ->
                val data = resp.referrersData
                if (data != null) {
                    bindReferrerData(data)
                }
            }, { th: Throwable ->
                onError(
                    th,
                    forceRefresh
                ) { execReferrer(forceRefresh) }
            })
        subscriber.addTo(autoDisposable)
    }

    /**
     * Runs after onCreateView, so binding is normally set here; toolbar and click setup are
     * skipped if it is null.
     */
    override fun initView(view: View, savedInstanceState: Bundle?) {
        startTime = System.currentTimeMillis()
        val binding = binding
        if (binding != null) {
            val act: BaseSwipeBackActivity = requireActivity() as BaseSwipeBackActivity
            act.setSupportActionBar(binding.toolbar)
            val bar = (requireActivity() as BaseSwipeBackActivity).supportActionBar
            if (bar != null) {
                bar.setDisplayHomeAsUpEnabled(true)
                val context: Context = requireContext()
                bar.elevation = UiHelper.dpToPx(context, 4f)
            }
            binding.toolbar.setNavigationOnClickListener { requireActivity().finish() }
            binding.footer.setOnClickListener(this)
            binding.header.secondaryButton.setOnClickListener(this)
            binding.header.primaryButton.setOnClickListener(this)
            binding.header.card.setOnClickListener(this)
        }
        setRuleText()
        execReferrer(false)
        // handleIntent runs before reportPageView so the origin extra is already read when the
        // page view is sent.
        handleIntent(requireActivity().intent)
        reportPageView()
        val bus = EventBus.getDefault()
        // Registration here pairs with the unregister in onDestroyView.
        bus.register(this)
        val store = LetsApplication.store
        store.putBoolean("User_has_input_reward_page", false)
    }

    private fun reportPageView() {
        // Time is always 0 for the page view; a missing origin is reported as "-".
        val params = EventParams()
        params.put("Time", 0)
        params.put("Origin", origin ?: "-")
        EventTracker.trackEvent(params, 3, "Screen_Invitee")
    }

    /**
     * Fills the header subtitle from a string resource holding the placeholders "#####" and
     * "????"; "#####" becomes the gid in parentheses and "????" becomes "20%", and both inserted
     * values are colored. The "#" position is taken before either replacement and the "?" position
     * after the gid replacement, so the spans line up when "#####" holds the first "#", comes
     * before "????", and "????" holds the first "?". Example: with gid 42 the gid span covers
     * "(42)", four characters from the old "#" position, and the discount span covers the three
     * characters of "20%".
     */
    private fun setRuleText() {
        val activity = requireActivity()
        var desc = activity.getString(R.string.c4)
        val stringIndex = desc.indexOf("#")
        val gid = "(${LetsApplication.instance.gid})"
        desc = desc.replace("#####", gid)
        val discountIndex = desc.indexOf("?")
        val discount = "20%"
        desc = desc.replace("????", discount)
        val str = SpannableStringBuilder(desc)
        var spanColor = ContextCompat.getColor(requireContext(), R.color.r)
        str.setSpan(
            ForegroundColorSpan(spanColor), discountIndex, discountIndex + 3,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )
        spanColor = ContextCompat.getColor(requireContext(), R.color.r)
        str.setSpan(
            ForegroundColorSpan(spanColor), stringIndex, stringIndex + gid.length,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )
        binding?.header?.subtitleText?.text = str
    }

    /**
     * Values above 24 are divided by 24 and shown with at most one decimal and one suffix
     * resource; 24 or below are shown as a whole number with another suffix. Example: 36 gives
     * "1.5", 48 gives "2", and 24 gives "24".
     */
    private fun setTimeText(givenMin: Long) {
        val min = givenMin.toDouble()
        if (min > 24.0) {
            val out = DecimalFormat("#.#").format(min / 24.0)
            binding?.header?.titleText?.let {
                val s = requireContext().getString(R.string.U4)
                it.text = spanSizedText(out, s)
            }
        } else binding?.header?.titleText?.let {
            val out = givenMin.toInt().toString()
            val s = requireContext().getString(R.string.V4)
            it.text = spanSizedText(out, s)
        }
    }

    /**
     * View updates go through binding?, so a result arriving after onDestroyView touches no views
     * but still stores shareInfo and qrCodeImg.
     */
    private fun bindReferrerData(data: ReferrersData) {
        binding?.header?.detailText?.let {
            val out = data.inviteeNum.toString()
            val s = requireContext().getString(R.string.Y3)
            it.text = spanSizedText(out, s)
        }
        setTimeText(data.givenMin)
        shareInfo = data.shareInfo
        qrCodeImg = data.qrCodeImg
        binding?.header?.primaryButton?.visibility =
            if (qrCodeImg.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Concatenates main and sub and doubles the size of only the main part; for "3" plus a suffix
     * the span covers index 0 to 1.
     */
    private fun spanSizedText(main: String, sub: String): SpannableString {
        val mainLen = main.length
        val str = SpannableString(main + sub)
        val span = RelativeSizeSpan(2.0f)
        str.setSpan(span, 0, mainLen, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        return str
    }

    override fun onClick(v: View?) {
        val id = v?.id
        // Shows an information dialog whose callbacks do nothing.
        if (id == R.id.i3) {
            val message = requireContext().getString(R.string.b4)
            val title = requireContext().getString(R.string.F0)
            val close = requireContext().getString(R.string.Y)
            AppDialogs.showConfirmDialog(
                title,
                message,
                close,
                false,
                {},
                null,
                false,
                {},
            )
        } else if (id == R.id.s) {
            // Throttles repeated taps; the handler returns early while
            // UiHelper.isFrequentCall(200) reports true.
            if (UiHelper.isFrequentCall(200)) {
                return
            }
            val activity = activity as? BaseSwipeBackActivity ?: return
            val can = activity.hasReadMediaPermission()
            if (can) {
                shareQrCodeImage()
            } else {
                val parent = getActivity() as BaseSwipeBackActivity
                // This tag must match the one onMessEvent checks, or the permission result is
                // ignored.
                parent.requestStoragePermission("RecommendFragment")
            }
        } else if (id == R.id.t) {
            // Stops taps that arrive after the fragment is detached or its activity is finishing,
            // since requireContext below throws when the fragment is not attached.
            if (!isAdded || activity?.isFinishing == true) {
                return
            }

            val params = EventParams()
            val cost = System.currentTimeMillis() - startTime
            params.put("Time", cost)
            EventTracker.trackEvent(params, 3, "Btn_Invitee")

            val activity = requireContext()
            val title = activity.getString(R.string.s1)
            val message = shareInfo ?: activity.getString(R.string.T3)
            val sharePositiveButtonText = activity.getString(R.string.S3)
            // The first callback shares the text through a chooser only if some app handles
            // text/plain; the second copies the text to the clipboard and shows a snackbar. Both
            // run inside runCatching, so any exception is dropped, and both record a
            // "Copy_Invitee" event with the elapsed time.
            AppDialogs.showConfirmDialog(
                title, message, sharePositiveButtonText,
                false, {
                    runCatching {
                        val key = Intent("android.intent.action.SEND")
                        key.type = "text/plain"
                        key.putExtra(
                            "android.intent.extra.TEXT",
                            shareInfo ?: requireContext().getString(R.string.T3),
                        )
                        if (key.resolveActivity(LetsApplication.instance.packageManager) != null) {
                            key.also { i ->
                                val shareIntent = Intent.createChooser(i, "Share")
                                requireActivity().startActivity(shareIntent)
                            }
                        }

                        val param = EventParams()
                        param.put("Time", System.currentTimeMillis() - startTime)
                        EventTracker.trackEvent(param, 3, "Copy_Invitee")
                    }
                },
                activity.getString(R.string.T), false, {
                    runCatching {
                        val clipBoard =
                            requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                        // A null shareInfo copies an empty string here, whereas the share path
                        // falls back to a string resource.
                        clipBoard?.setPrimaryClip(ClipData.newPlainText("share", shareInfo ?: ""))
                        showSnackBar(requireContext().getString(R.string.b5))

                        val param = EventParams()
                        param.put("Time", System.currentTimeMillis() - startTime)
                        EventTracker.trackEvent(param, 3, "Copy_Invitee")
                    }
                })
        } else if (id == R.id.B) {
            startRecommendListActivity()
        }
    }

    /**
     * Starts the list activity only if it resolves; an exception from the start is swallowed.
     */
    private fun startRecommendListActivity() {
        val context: Context = requireContext()
        val list = Intent(context, RecommendListActivity::class.java)
        val name = list.resolveActivity(context.packageManager)
        if (name != null) {
            try {
                context.startActivity(list)
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Decodes qrCodeImg on the io scheduler, inserts the bitmap into the media store and offers
     * the returned URI through an image share chooser. An empty qrCodeImg ends in the error
     * handler, which only logs; a decode that yields no bitmap completes without emitting, so
     * nothing is shared. Exceptions while inserting or starting the chooser are caught and logged,
     * and the subscription is tied to autoDisposable.
     */
    private fun shareQrCodeImage() {
        val subscriber = Observable.create<Bitmap> { emitter ->
                if (qrCodeImg.isNullOrEmpty()) {
                    emitter.onError(Throwable("is null"))
                    emitter.onComplete()
                } else {
                    val bytes = Base64.decode(qrCodeImg, Base64.DEFAULT)
                    val bitmap = BitmapConverter.decodeBitmap(bytes, null, null)
                    if (bitmap != null) {
                        emitter.onNext(bitmap)
                    }
                    emitter.onComplete()
                }
            }.subscribeOn(
            Schedulers.io(),
        ).observeOn(
            Schedulers.io(),
        ).subscribe({ v ->
            try {
                val intent = Intent("android.intent.action.SEND")
                intent.putExtra(
                    "android.intent.extra.STREAM",
                    Uri.parse(
                        MediaStore.Images.Media.insertImage(
                            requireActivity().contentResolver,
                            v,
                            "IMG_${System.currentTimeMillis()}", "QrShare"
                        )
                    )
                )
                // The read grant lets the receiving app open the inserted image URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                intent.type = "image/*"
                if (intent.resolveActivity(LetsApplication.instance.packageManager) != null) {
                    intent.also { i ->
                        val shareIntent = Intent.createChooser(i, "Share")
                        requireActivity().startActivity(shareIntent)
                    }
                }
            } catch (e: Exception) {
                val msg = AppLogger.formatTryCatch(
                    "Share QrImg",
                    e.message.toString()
                )
                Logger2.log(msg)
            }
        }, { th: Throwable ->
            val msg = AppLogger.formatAppError("Share QrCode Image: ${th.message}")
            Logger2.log(msg)
        }
        )

        subscriber.addTo(autoDisposable)
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // Held until onDestroyView; other methods read it through binding? so they tolerate the
        // time without a view.
        binding = ToolbarContentBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding releases the view tree; later data or event callbacks then skip
        // view updates.
        binding = null
        val bus = EventBus.getDefault()
        bus.unregister(this)
    }

    /**
     * Receives bus events on the main thread while the fragment is registered; only
     * REQUEST_RW_RESULT messages are handled, and those are cast to PermissionResultEvent.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessEvent(it: EventMessage) {
        if (it.messageType == EventType.REQUEST_RW_RESULT) {
            val event: PermissionResultEvent = it as PermissionResultEvent
            if (activity?.isFinishing == true) {
                return
            }
            // Ignores permission results requested under any other tag.
            if (event.requestTag() != "RecommendFragment") {
                return
            }
            if (event.isGranted) {
                shareQrCodeImage()
            } else if (event.shouldShowRationale()) {
                val activity: Activity = requireActivity()
                if (activity.isFinishing) return
                // 没全通过，但是申请了拒绝，引导弹框提示
                val title = activity.getString(R.string.Q1)
                val content = activity.getString(R.string.a4)
                val maybeLaterText = activity.getString(R.string.Z3)
                val openPermissionText = activity.getString(R.string.W3)
                AppDialogs.showConfirmDialog(
                    title, content, maybeLaterText,
                    false, {
                        val requestPermissionActivity =
                            getActivity() as BaseSwipeBackActivity
                        requestPermissionActivity.requestStoragePermission("RecommendFragment")
                    }, openPermissionText, false, {
                    }
                )
            } else {
                // Otherwise the first button's callback opens this app's details page in system
                // settings, if that screen resolves, so the permission can be changed there by
                // hand.
                val activity = requireActivity()
                if (activity.isFinishing) return

                val title = activity.getString(R.string.Q1)
                val content = activity.getString(R.string.s3)
                val maybeLaterText = activity.getString(R.string.w2)
                val openPermissionText = activity.getString(R.string.W3)
                AppDialogs.showConfirmDialog(
                    title, content, maybeLaterText,
                    false, {
                        runCatching {
                            val intent = Intent()
                            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                            intent.data = Uri.parse("package:${LetsApplication.instance.packageName}")
                            if (intent.resolveActivity(LetsApplication.instance.packageManager) != null) {
                                val act = this.activity
                                act?.startActivity(intent)
                            }
                        }
                    }, openPermissionText, false, {
                    }
                )
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Forces a refreshed load each time the fragment starts, after initView has already made a
        // non-forced one.
        execReferrer(true)
    }

    companion object
}
