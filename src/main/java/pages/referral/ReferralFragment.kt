/*
 * Runs the referral screen: it loads referrer data, shows the invitee count, the granted time and
 * share text in a card, and lets the user share or copy the text or share a QR image decoded from
 * Base64. Data loads once with refresh off in onViewCreated, again with refresh on in every
 * onStart, and whenever the promotion topic fires while the fragment is resumed. Query parameters
 * on the activity intent, or on one passed to onNewIntent, can start an update check, open support
 * chat or open a jump link. Sharing the QR image needs storage permission, and the result comes
 * back as an EventBus message carrying the tag the request used. The EventBus subscription lasts
 * from onViewCreated to onDestroyView.
 */
package pages.referral

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.schedulers.Schedulers
import analytics.AnalyticsEvents
import analytics.EventParams
import app.binding.ToolbarBinding
import app.core.BitmapConverter
import app.core.FileStorage
import app.core.SupportChat
import app.core.ViewUtils
import app.core2.BaseFragment2
import base.autoDispose
import app.dialog.AppDialogs
import common.TopicObservers
import app.log.LogWriter
import remote.App
import app.usecase.ReferrersFetcher
import message.model.EventType
import message.model.EventMessage
import message.model.PermissionResultEvent
import app.format.LogFormatter2
import world.letsgo.booster.android.R
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.data.bean.ReferrersData
import world.letsgo.booster.android.pages.base.BaseSwipeBackActivity
import world.letsgo.booster.android.pages.recommend.list.RecommendListActivity
import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import java.text.DecimalFormat
import java.util.UUID
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Serves as the click listener for the title, both card buttons and the card itself, and onClick
 * tells them apart by view id.
 */
class ReferralFragment : BaseFragment2(), View.OnClickListener {

    /**
     * Set in onViewCreated; the share and copy events report milliseconds since then as Time.
     */
    private var startTime: Long = 0 //页面加载时间

    /**
     * Null until bindData runs; the share dialog then falls back to a string resource, while the
     * copy action falls back to an empty string.
     */
    private var shareText: String? = null

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    /**
     * upgrade=true starts an update check, open=true opens support chat, and a jump value starting
     * with http or the custom scheme gets opened. Several of these can fire from one link.
     */
    private fun handleIntent(intent: Intent?) {
        intent ?: return
        // 来源
        origin = intent.getStringExtra("Origin")

        intent.data?.also { uri ->
            val jump = uri.getQueryParameter("jump")
            if (uri.getBooleanQueryParameter("upgrade", false)) {
                (requireActivity() as BaseSwipeBackActivity).checkUpdate()
            }
            if (uri.getBooleanQueryParameter("open", false)) {
                SupportChat.openChatFromDialog()
            }
            if (!TextUtils.isEmpty(jump) && jump != null &&
                (jump.startsWith("http", ignoreCase = true) || jump.startsWith("letsvpn2:", ignoreCase = true))
            ) {
                // cs 链接交给 SupportChat，其余链接用系统打开
                val context = requireContext()
                val jumpUri = Uri.parse(jump)
                val scheme = jumpUri.scheme
                // Only a custom-scheme link whose host is cs goes to support chat, and its message
                // parameter is passed as is, null if absent; any other accepted jump, http
                // included, goes to an ACTION_VIEW intent.
                if (scheme != null && scheme.equals("letsvpn2", ignoreCase = true) &&
                    jumpUri.host?.equals("cs", ignoreCase = true) == true
                ) {
                    SupportChat.openChatWithMessage(jumpUri.getQueryParameter("message"))
                } else {
                    val viewIntent = Intent(Intent.ACTION_VIEW, jumpUri)
                    // Links that no activity can handle are skipped, and launch failures are
                    // swallowed, so an unopenable link does nothing.
                    if (viewIntent.resolveActivity(context.packageManager) != null) {
                        try {
                            context.startActivity(viewIntent)
                        } catch (_: Exception) {
                        }
                    }
                }
            }
            // Clearing the data means the activity intent, read again when the view is recreated,
            // does not repeat the upgrade, chat or jump actions.
            intent.data = null
        }
    }

    private var qrCodeImage: String? = null
    private var origin: String? = null

    /**
     * The footer shows the invitee count with the number enlarged, and the QR button is hidden
     * when qrCodeImg is null or empty, because shareQrImage would only emit an error then.
     */
    private fun bindData(data: ReferrersData) {
        binding?.actionCard?.footerText?.text = buildHighlightedText(
            data.inviteeNum.toString(),
            requireContext().getString(R.string.A4)
        )
        bindGivenTime(data.givenMin)
        shareText = data.shareInfo

        qrCodeImage = data.qrCodeImg
        binding?.actionCard?.positiveButton?.visibility =
            if (qrCodeImage.isNullOrEmpty()) {
                View.GONE
            } else {
                View.VISIBLE
            }
    }

    /**
     * The second request flag is always the opposite of refresh. Responses without referrersData
     * are ignored, and errors go to onDealError with a retry that calls loadData again with the
     * same flag. The subscription is tied to compositeDisposable.
     */
    private fun loadData(refresh: Boolean) {
        App.services.referrersFetcher()
            .createReferrersObservable(ReferrersFetcher.ReferrersRequest(refresh, !refresh))
            .subscribe({
                it.referrersData?.also(::bindData)
            }, {
                onDealError(it, refresh) {
                    loadData(refresh) // 重试
                }
            }).autoDispose(compositeDisposable)
    }

    /**
     * binding was inflated in onCreateView, so the block below runs; at first display
     * loadData(false) here is followed by loadData(true) from onStart.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        startTime = System.currentTimeMillis()
        binding?.apply {
            val activity = requireActivity() as BaseSwipeBackActivity
            activity.setSupportActionBar(toolbar)
            activity.supportActionBar?.also { actionBar ->
                actionBar.setDisplayHomeAsUpEnabled(true)

                // ActionBar elevation takes pixels, so 4dp is converted for the current display
                // density.
                val elevation = ViewUtils.dpToPx(requireContext(), 4f)
                actionBar.elevation = elevation
            }

            toolbar.setNavigationOnClickListener {
                requireActivity().finish()
            }

            titleText.setOnClickListener(this@ReferralFragment)
            actionCard.negativeButton.setOnClickListener(this@ReferralFragment)
            actionCard.positiveButton.setOnClickListener(this@ReferralFragment)
            actionCard.card.setOnClickListener(this@ReferralFragment)
        }

        // Needs only resources and the gid, so it does not wait for the network load.
        bindInviteText()
        loadData(false)
        handleIntent(requireActivity().intent)
        //页面访问埋点
        trackScreenView()
        // Paired with the unregister in onDestroyView; registering twice without it would make
        // EventBus throw.
        EventBus.getDefault().register(this)
        LetsApplication.kv.encode("User_has_input_reward_page", false)
    }

    /**
     * 页面访问埋点
     */
    private fun trackScreenView() {
        val eventParams = EventParams()
        eventParams.put("Time", 0)          //页面加载耗时
        eventParams.put("Origin", origin ?: "-") //来源
        AnalyticsEvents.logEventAsync(
            eventParams,
            3,
            "Screen_Invitee",
        )
    }

    @SuppressLint("SetTextI18n")
    private fun bindGivenTime(giveMins: Long) {
        if (giveMins > 24) {
            // 时间大于1天时，为整数的时候不带小数点
            val time = DecimalFormat("#.#").format(giveMins.toDouble() / 24)

            binding?.actionCard?.titleText?.text = buildHighlightedText(
                time,
                requireContext().getString(R.string.A5)
            )
        } else {
            binding?.actionCard?.titleText?.text = buildHighlightedText(
                giveMins.toInt().toString(),
                requireContext().getString(R.string.B5)
            )
        }
    }

    /**
     * Replaces the ##### placeholder with the gid in parentheses and ???? with 20%, then colors
     * both. The gid span starts at the first '#' of the raw text and runs gid.length characters.
     * The discount span starts at the first '?' after the gid swap and covers 3 characters, the
     * length of "20%". Both placeholders must be in the string, or indexOf gives -1 and setSpan
     * gets a negative start.
     */
    private fun bindInviteText() {
        val shareText = requireActivity().getString(R.string.E4)
        val indexAt = shareText.indexOf("#")
        val gid = "(" + LetsApplication.instance.gid + ")"
        val start = indexAt
        val end = start + gid.length

        val spannableStr =
            shareText.replace("#####", gid)

        val discountStartIndex = spannableStr.indexOf("?")

        val spannableString =
            SpannableStringBuilder(spannableStr.replace("????", "20%"))

        spannableString.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.q)),
            discountStartIndex,
            discountStartIndex + 3,
            Spanned.SPAN_INCLUSIVE_INCLUSIVE
        )

        spannableString.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.q)),
            start,
            end,
            Spanned.SPAN_INCLUSIVE_INCLUSIVE
        )

        binding?.actionCard?.subtitleText?.text = spannableString
    }

    @SuppressLint("CheckResult", "IntentReset")
    override fun onClick(v: View?) {
        // A null view or an unmatched id falls through and does nothing.
        when (v?.id) {
            R.id.M3 -> {
                AppDialogs.showMessageDialog(
                    requireContext().getString(R.string.D4),
                    requireContext().getString(R.string.P0),
                    requireContext().getString(R.string.n0),
                    false,
                    {},
                    cancelText = null,
                    isCancelBtBold = false,
                    cancelCallback = {}
                )
            }
            // 分享
            R.id.H -> {
                // Stops a late click after detach, because the dialog and its callbacks call
                // requireContext and requireActivity.
                if (!isAdded || (activity?.isFinishing == true)) return
                val eventParams = EventParams()
                eventParams.put("Time", System.currentTimeMillis() - startTime)          //页面停留时长
                AnalyticsEvents.logEventAsync(
                    eventParams,
                    3,
                    "Btn_Invitee",
                )
                // OK shares the text through a chooser and Cancel copies it to the clipboard; both
                // paths log Copy_Invitee.
                AppDialogs.showMessageDialog(
                    requireContext().getString(R.string.z1),
                    shareText ?: requireContext().getString(R.string.v4),
                    requireContext().getString(R.string.u4),
                    false,
                    okCallback = {
                        try {
                            val sendIntent = Intent().apply {
                                action = Intent.ACTION_SEND
                                type = "text/plain"
                                val text = shareText ?: requireContext().getString(R.string.v4)
                                putExtra(Intent.EXTRA_TEXT, text)
                            }
                            // When no app accepts text/plain, no chooser is shown, but the event
                            // is still logged.
                            if (sendIntent.resolveActivity(LetsApplication.instance.packageManager) != null) {
                                val shareIntent = Intent.createChooser(sendIntent, "Share")
                                requireActivity().startActivity(shareIntent)
                            }
                            val eventParams = EventParams()
                            eventParams.put("Time", System.currentTimeMillis() - startTime)          //页面停留时长
                            AnalyticsEvents.logEventAsync(
                                eventParams,
                                3,
                                "Copy_Invitee",
                            )
                        } catch (_: Throwable) {
                        }
                    },
                    cancelText = requireContext().getString(R.string.k0),
                    isCancelBtBold = false,
                    cancelCallback = {
                        try {
                            // Unlike the share path, a missing shareText copies an empty string.
                            val copyContent = shareText ?: ""
                            val clipboard =
                                requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                            val clip = ClipData.newPlainText("share", copyContent)
                            clipboard?.setPrimaryClip(clip)
                            showToast(requireContext().getString(R.string.G5))

                            val eventParams = EventParams()
                            eventParams.put("Time", System.currentTimeMillis() - startTime)          //页面停留时长
                            AnalyticsEvents.logEventAsync(
                                eventParams,
                                3,
                                "Copy_Invitee",
                            )
                        } catch (_: Throwable) {
                        }
                    }
                )
            }
            // 分享二维码图片
            R.id.G -> {
                // A repeat tap within the debounce window is dropped, so no second share or
                // permission request starts.
                if (ViewUtils.isDebounced(R.id.G)) {
                    return
                }
                // Returns early when the host is not a BaseSwipeBackActivity. The
                // "RecommendFragment" tag must match the check in onMessEvent, or the permission
                // result is ignored.
                val isCanWriteStorage = (activity as? BaseSwipeBackActivity)?.canWriteStorage() ?: return
                if (isCanWriteStorage) {
                    shareQrImage()
                } else {
                    (activity as BaseSwipeBackActivity).requestStoragePermission("RecommendFragment")
                }
            }
            // recommend list 入口
            R.id.Q -> {
                val context = requireContext()
                val intent = Intent(context, RecommendListActivity::class.java)
                if (intent.resolveActivity(context.packageManager) != null) {
                    try {
                        context.startActivity(intent)
                    } catch (_: Exception) {
                    }
                }
            }
        }
    }

    /**
     * Concatenates the number and the text and doubles the size of just the number, e.g. "12"
     * followed by a unit enlarges characters 0 to 1.
     */
    private fun buildHighlightedText(numText: String, text: String): SpannableString {
        return SpannableString(numText + text).also { span ->
            span.setSpan(
                RelativeSizeSpan(2f),
                0,
                numText.length,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE
            )
        }
    }

    /**
     * Only non-null between onCreateView and onDestroyView, so every use goes through a null-safe
     * call.
     */
    private var binding: ToolbarBinding? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = ToolbarBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
        EventBus.getDefault().unregister(this)
    }

    /**
     * Handles only storage results carrying this fragment's tag. A granted result shares at once;
     * if shouldShowRationale holds, a dialog offers to request again; otherwise a dialog offers
     * this app's details settings page.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessEvent(it: EventMessage) {
        if (it.type != EventType.REQUEST_RW_RESULT)
            return
        // Any REQUEST_RW_RESULT message must be a PermissionResultEvent, or this cast throws
        // ClassCastException.
        val event = it as PermissionResultEvent
        if (activity?.isFinishing == true) {
            return
        }
        if (event.fragmentTag != "RecommendFragment")
            return
        when {
            event.isGranted -> {
                shareQrImage()
            }
            event.shouldShowRationale() -> {
                with(requireActivity()) {
                    // This return leaves onMessEvent itself, since the with block is inline.
                    if (isFinishing) return
                    AppDialogs.showMessageDialog(
                        title = getString(R.string.f2),
                        message = getString(R.string.C4),
                        okText = getString(R.string.B4),
                        isOkBtBold = false,
                        okCallback = {
                            (activity as BaseSwipeBackActivity).requestStoragePermission("RecommendFragment")
                        },
                        cancelText = getString(R.string.y4),
                        isCancelBtBold = false,
                        cancelCallback = {}
                    )
                }
            }
            else -> {
                with(requireActivity()) {
                    if (isFinishing) return
                    AppDialogs.showMessageDialog(
                        title = getString(R.string.f2),
                        message = getString(R.string.T3),
                        okText = getString(R.string.M2),
                        isOkBtBold = false,
                        okCallback = {
                            try {
                                val intent = Intent()
                                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                intent.data = Uri.parse("package:" + LetsApplication.instance.packageName)
                                if (intent.resolveActivity(LetsApplication.instance.packageManager) != null) {
                                    activity?.startActivity(intent)
                                }
                            } catch (_: Throwable) {
                            }
                        },
                        cancelText = getString(R.string.y4),
                        isCancelBtBold = false,
                        cancelCallback = {}
                    )
                }
            }
        }
    }

    /**
     * Holds the id from the last addObserver so onPause can remove exactly that observer.
     */
    private var promotionId: UUID? = null
    // 生命周期
    override fun onPause() {
        // Removing the observer here means promotion messages trigger a reload only while the
        // screen is resumed.
        super.onPause()
        promotionId?.also {
            TopicObservers.removeObserver("app36/device/promotion", it)
        }
    }

    override fun onResume() {
        super.onResume()
        // A new observer is added on each resume and its id replaces the previous one, which
        // onPause has already removed.
        promotionId = TopicObservers.addObserver("app36/device/promotion") {
            loadData(true)
        }
    }

    override fun onStart() {
        super.onStart()
        // Refresh is on here, so returning to the screen always reloads.
        loadData(true)
    }

    /**
     * Decodes the Base64 QR string into bytes inside create, turns them into a Bitmap through
     * ByteArrayDecoder, then inserts the bitmap into MediaStore and shares its URI through a
     * chooser, all on io threads. Empty data and decode failures reach ShareErrorLogger, and
     * exceptions while sharing are logged by the catch below.
     */
    private fun shareQrImage() {
        Observable.create { e: ObservableEmitter<ByteArray> ->
            if (qrCodeImage.isNullOrEmpty()) {
                // Ends the stream with an error, so flatMap and the success handler never run.
                e.onError(Throwable("is null"))
                return@create
            }
            // Malformed Base64 throws IllegalArgumentException here, which create turns into
            // onError.
            val byteArray = Base64.decode(qrCodeImage, Base64.DEFAULT)
            if (byteArray != null) {
                e.onNext(byteArray)
                e.onComplete()
            } else {
                e.onError(Throwable("byteArray is null"))
            }
        }.flatMap(ByteArrayDecoder)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe({ bitmap ->
                try {
                    if (activity != null) {
                        FileStorage.scanPicturesDirectory(requireContext())
                    }
                    val sendIntent = Intent().apply {
                        action = Intent.ACTION_SEND
                        // The returned content URI string becomes the shared stream; a null return
                        // makes Uri.parse throw, and the catch below logs it.
                        val imgUrl = MediaStore.Images.Media.insertImage(
                            requireActivity().contentResolver,
                            bitmap,
                            "IMG_" + System.currentTimeMillis(),
                            "QrShare"
                        )
                        val uri: Uri = Uri.parse(imgUrl)
                        putExtra(Intent.EXTRA_STREAM, uri)
                        // Lets the receiving app read the MediaStore entry through the shared URI.
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        type = "image/*"
                    }
                    if (sendIntent.resolveActivity(LetsApplication.instance.packageManager) != null) {
                        val shareIntent = Intent.createChooser(sendIntent, "Share")
                        requireActivity().startActivity(shareIntent)
                    }
                } catch (ex: Exception) {
                    val msg = LogFormatter2.formatMessage("Share QrImg", ex.message.toString())
                    LogWriter.log(msg)
                }
            }, ShareErrorLogger).autoDispose(compositeDisposable)
    }

    /**
     * Used as the flatMap function, so each decoded byte array becomes one Bitmap emitted by
     * BitmapConverter.
     */
    object ByteArrayDecoder : Function<ByteArray, ObservableSource<Bitmap>> {
        override fun apply(byteArray: ByteArray): ObservableSource<Bitmap> {
            return BitmapConverter.decodeBitmapAsync(byteArray)
        }
    }

    /**
     * Error consumer for the QR share subscription; it logs the error message prefixed with a
     * fixed label.
     */
    object ShareErrorLogger : Consumer<Throwable> {
        override fun accept(it: Throwable) {
            val msg = LogFormatter2.format("Share QrCode Image: " + it.message)
            LogWriter.log(msg)
        }
    }

    override fun getPageName(): String? {
        return "referral"
    }

    companion object
}
