/*
 * Shows the purchasable service plans in a two-column grid, fetches plan data through the level
 * service and sends a tapped plan to the pay-channel screen, reloading quietly when that screen
 * returns. loadPurchaseData is the one fetch path: its Boolean flags choose reporting, the network
 * transformer, the refresh spinner, the request type and whether failures open a dialog. On
 * success it hands the data to bindServiceData, which fills the adapter, the two option labels and
 * the notice row with its per-second countdown. Deep-link data on the activity intent is read in
 * handleIntentData from initView, onStart and onNewIntent. Every Rx subscription is added to
 * getAutoDisposable, and binding is nulled in onDestroyView, so all view access goes through safe
 * calls.
 */
package app.purchase

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.account.api.ApiAgentManager
import app.di.AppContainer
import app.jaltabex.GooglePayManager
import app.googlepay.NetworkType
import app.log.Logger2
import app.logging.AppLogger
import app.pages.BasePageFragment
import app.pages.addTo
import app.state.GlobalState
import app.ui.binding.ToolbarIncludeBinding
import app.dialog.AppDialogs
import app.util.NotificationDialogs
import app.util.UiHelper
import app.util.VersionHelper
import analytics2.EventParams
import analytics2.EventTracker
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import app.usecase.PayPerServiceUseCase
import world.letsgo.booster.android.R
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.data.bean.Account
import world.letsgo.booster.android.data.bean.DialogContent
import world.letsgo.booster.android.data.bean.ServiceData
import world.letsgo.booster.android.data.bean.ServiceDetailItem
import world.letsgo.booster.android.exception.BaseException
import world.letsgo.booster.android.pages.base.BaseSwipeBackActivity
import world.letsgo.booster.android.pages.home.HomeActivity
import world.letsgo.booster.android.pages.purchase.paychannel.PayChannelActivity
import java.util.Formatter
import java.util.concurrent.TimeUnit

/**
 * Acts as its own swipe-refresh listener, view click listener and adapter item listener, so
 * refreshes, option taps and plan taps all land in methods below.
 */
class PurchaseFragment : BasePageFragment(), SwipeRefreshLayout.OnRefreshListener, View.OnClickListener,
    ServiceAdapter.OnItemClickListener {
    /**
     * Set in onCreateView and cleared in onDestroyView; every use is a safe call, so results that
     * arrive after the view is gone change nothing on screen.
     */
    private var binding: ToolbarIncludeBinding? = null
    /**
     * Holds the last data passed to bindServiceData, even data then rejected for empty plan lists;
     * initView builds the first adapter from it, which is null on a fresh page.
     */
    private var serviceData: ServiceData? = null
    /**
     * Taken from the platinum content on each bind; showPurchaseDialog falls back to string
     * resources while this is null.
     */
    private var platinumDialog: DialogContent? = null
    private var standardDialog: DialogContent? = null
    private var adapter: ServiceAdapter? = null
    /**
     * Registered in onAttach because registration must happen before the fragment is created; the
     * result callback ignores the result code and only reloads without spinner, report or error
     * dialog.
     */
    private var purchaseLauncher: ActivityResultLauncher<Intent>? = null
    /**
     * Stamped in initView and forwarded to the pay-channel screen as "inputPurchaseTime".
     */
    private var pageOpenTime: Long = 0L
    /**
     * Kept so the previous countdown can be disposed before a new one starts, leaving one timer
     * writing tabText.
     */
    private var noticeTimer: Disposable? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Replaced by the "FireBaseFrom" intent extra when present; reported as "origin" and forwarded
     * as "intentPurchaseFrom".
     */
    private var fromSource: String = "Main"

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The five flags mean no report, no transformer, no spinner, a "purchase" request and no
        // error dialog.
        purchaseLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            loadPurchaseData(false, false, false, false, false) {}
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // A null intent is ignored; otherwise the same parsing as on first display runs.
        intent?.let { handleIntentData(it) }
    }

    /**
     * Only intents whose data the host activity accepts in handleLoginUri are processed; the
     * upgrade, open, jump and sid parameters are then handled independently, in that order.
     */
    fun handleIntentData(intent: Intent?) {
        intent?.data?.let { data ->
            val isJumpData = (activity as BaseSwipeBackActivity).handleLoginUri(data)
            if (!isJumpData) {
                return
            }
            val jump = data.getQueryParameter("jump")
            // A missing parameter counts as false, so checkUpdate and the notification dialog run
            // only when the link asks for them.
            val doUpdate = data.getBooleanQueryParameter("upgrade", false)
            if (doUpdate) {
                (requireActivity() as BaseSwipeBackActivity).checkUpdate()
            }
            val openSettings = data.getBooleanQueryParameter("open", false)
            if (openSettings) {
                NotificationDialogs.showNotificationDialog(requireContext(), false)
            }
            jump?.takeIf { it.isNotEmpty() && (it.startsWith("http", ignoreCase = true) || it.startsWith("letsvpn2:", ignoreCase = true)) }?.let { link ->
                val context = requireContext()
                val linkUri = Uri.parse(link)
                // return@let leaves only this jump block, so sid handling below still runs when a
                // custom-scheme link is skipped.
                if (LetsApplication.instance.gid == 0L) {
                    // without a gid, in-app letsvpn2 links are not opened
                    if (linkUri.scheme?.startsWith("letsvpn2") == true) {
                        return@let
                    }
                }
                // Scheme plus host "cs" opens customer service with the optional "message"
                // parameter; any other link goes to an ACTION_VIEW intent, which does nothing if
                // no activity resolves it and swallows launch exceptions.
                if (linkUri.scheme.equals("letsvpn2", true) && linkUri.host.equals("cs", true)) {
                    val message = linkUri.getQueryParameter("message")
                    NotificationDialogs.openCustomerService(context, message)
                } else {
                    val intent = Intent(Intent.ACTION_VIEW, linkUri)
                    val canOpen = intent.resolveActivity(context.packageManager)
                    if (canOpen != null) {
                        try {
                            context.startActivity(intent)
                        } catch (_: Exception) {
                        }
                    }
                }
            }
            val sid = data.getQueryParameter("sid")
            val paychannel = data.getQueryParameter("cid")
            // A non-empty sid refetches plans and opens the matching one; cid is passed on as the
            // preferred pay channel and may be null.
            if (!sid.isNullOrEmpty()) {
                querySid(sid, paychannel)
            }
            // Clearing the data keeps the next onStart or initView from repeating the jump and the
            // sid purchase.
            intent?.data = null
        }
    }

    //上报用户购买页面时的渠道选项数量: -1代表失败
    private fun reportPurchaseScreen(channelNum: Int) {
        // Time is always sent as 0; channel_num is the count of available channels, or -1 when
        // loading failed or the response was not flagged valid.
        val eventParams = EventParams()
        eventParams.put("Time", 0)
        eventParams.put("channel_num", channelNum)
        eventParams.put("origin", fromSource)
        EventTracker.trackEvent(eventParams, 3, "Screen_Purchase")
    }


    /**
     * Both the standard and the platinum item lists must be non-empty; otherwise a confirm dialog
     * offers a retry that reloads with the spinner and the "refresh" request type.
     */
    private fun bindServiceData(data: ServiceData?) {
        serviceData = data
        if ((data?.standardContent?.items?.size ?: 0) <= 0 || (serviceData?.platinumContent?.items?.size
                ?: 0) <= 0
        ) {
            val context = requireActivity()
            AppDialogs.showConfirmDialog(
                context.getString(R.string.Q1),
                context.getString(R.string.L0),
                context.getString(R.string.Y),
                false,
                confirmPermission = { loadPurchaseData(false, false, true, true, false) {} },
                negative = null,
                autoDismissNeg = false,
                cancelPermission = {},
            )
            return
        }
        // A new adapter is built only when one already exists, which initView guarantees; the
        // listener must be set again because it belongs to the old adapter.
        if (adapter != null) {
            adapter = ServiceAdapter(requireContext(), serviceData)
            adapter!!.setOnItemClickListener(this@PurchaseFragment)
            binding?.toolbarInclude?.header?.recyclerView?.setAdapter(adapter)
            adapter?.notifyDataSetChanged()
        }
        data?.platinumContent?.let { content ->
            content.serviceDialogContent?.let { dialogContent ->
                platinumDialog = dialogContent
                // The label auto-sizes uniformly between 1 and 100 sp in 1 sp steps, so long
                // titles shrink to fit rather than wrap.
                binding?.toolbarInclude?.run {
                    label1.visibility = View.VISIBLE
                    label1.text = dialogContent.dialogTitle
                    TextViewCompat.setAutoSizeTextTypeWithDefaults(label1, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM)
                    TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(label1, 1, 100, 1, TypedValue.COMPLEX_UNIT_SP)
                }
            }
        }
        data?.standardContent?.let { content ->
            content.serviceDialogContent?.let { dialogContent ->
                standardDialog = dialogContent
                binding?.toolbarInclude?.run {
                    label3.visibility = View.VISIBLE
                    label3.text = dialogContent.dialogTitle
                    TextViewCompat.setAutoSizeTextTypeWithDefaults(label3, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM)
                    TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(label3, 1, 100, 1, TypedValue.COMPLEX_UNIT_SP)
                }
            }
        }
        // Users already on platinum see the standard option restyled with another color and an end
        // drawable; onItemClick also blocks their standard taps.
        val currentLevel = Account().userCurrentLevel
        if (currentLevel == "platinum") {
            //Standard 选项按钮样式调整
            binding?.toolbarInclude?.run {
                label3.setTextColor(ContextCompat.getColor(requireContext(), R.color.q))
                label3.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    null, null, ContextCompat.getDrawable(requireContext(), R.drawable.s0), null
                )
            }
        }
        // A null notice hides the notice row; a notice with empty content leaves the row as it
        // was.
        val mServiceItem = data?.serviceNotice

        if (mServiceItem != null) {
            if (!mServiceItem.content.isNullOrEmpty()) {
                run {
                    // deadline is in seconds, hence the multiply by 1000 before comparing with
                    // currentTimeMillis; a zero or past deadline skips the countdown below.
                    if (mServiceItem.deadline != 0L && mServiceItem.deadline * 1000 > System.currentTimeMillis()) {
                        if (LetsApplication.MK.decodeLong("serviceNoticeTime", 0L) == 0L
                            || mServiceItem.deadline * 1000 > System.currentTimeMillis()
                        ) {
                            LetsApplication.MK.encode("serviceNoticeTime", mServiceItem.deadline)
                        }
                    } else {
                        // Expired notices stop any running timer, reset the stored time to 0 and
                        // show the plain content; return@run still lets the row be shown below.
                        noticeTimer?.dispose()
                        LetsApplication.MK.encode("serviceNoticeTime", 0L)
                        binding?.toolbarInclude?.tabText?.text = mServiceItem.content

                        return@run
                    }
                    // stored deadline is in seconds
                    val latestNoticeTime = LetsApplication.MK.decodeLong("serviceNoticeTime", 0L)
                    // Example: a stored value of 1060 with the clock at 1000 seconds gives 60
                    // seconds, shown as "0:1:0".
                    val secondsRemaining = latestNoticeTime - System.currentTimeMillis() / 1000
                    if (secondsRemaining > 0) {
                        val text = mServiceItem.content + formatCountdown(secondsRemaining * 1000L)
                        binding?.toolbarInclude?.tabText?.text = text
                        noticeTimer?.dispose()
                        // Emits 0 up to secondsRemaining-1, one per second starting at once, so
                        // tick k shows secondsRemaining-k; with 3 seconds it shows 3, 2, 1, then
                        // completes and onNoticeExpired runs.
                        noticeTimer = Flowable.intervalRange(0L, secondsRemaining, 0L, 1L, TimeUnit.SECONDS)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnNext {
                                LetsApplication.MK.encode("serviceNoticeTime", secondsRemaining - it)
                                binding?.toolbarInclude?.run {
                                    val text1 = mServiceItem.content + formatCountdown(
                                        (secondsRemaining - it) * 1000L
                                    )
                                    // While the marquee scrolls, setScrollText swaps its text;
                                    // setting text directly is used only when it is not scrolling.
                                    if (tabText.scrolling) {
                                        tabText.setScrollText(text1)
                                    } else {
                                        tabText.text = text1
                                    }
                                }
                            }
                            .doOnComplete {
                                onNoticeExpired()
                            }.subscribe().apply {
                                addTo(getAutoDisposable())
                            }
                    }
                }
                binding?.run {
                    toolbarInclude?.run {
                        row1.visibility = View.VISIBLE
                        // The icon string picks one of two drawables, and any other or null value
                        // gets the default one.
                        image.setImageDrawable(
                            ContextCompat.getDrawable(
                                requireContext(),
                                when (mServiceItem.icon) {
                                    "fire" -> R.drawable.Y
                                    "red_packet" -> R.drawable.t1
                                    else -> R.drawable.T
                                }
                            )
                        )
                    }
                }
            }
        } else if (binding?.toolbarInclude?.row1?.visibility == View.VISIBLE) {
            binding?.toolbarInclude?.row1?.visibility = View.GONE
        }
    }

    /**
     * Even positions are treated as Platinum and odd ones as Standard; querySid relies on this by
     * passing 0 or 1.
     */
    override fun onItemClick(entity: ServiceDetailItem, position: Int, payByChannel: String?) {
        val currentLevel = Account().userCurrentLevel
        // A platinum user tapping a standard plan gets the generic dialog from
        // showPurchaseDialog(null) instead of the pay screen.
        if (currentLevel == "platinum" && position % 2 != 0) {
            //已购买Platinum，且点击Standard，弹出无法购买提示
            showPurchaseDialog(null)
            return
        }
        val inputPurchaseLevel = if (position % 2 != 0) {
            "Standard"
        } else {
            "Platinum"
        }
        val isStandard = inputPurchaseLevel == "Standard"
        val intent = Intent(requireActivity(), PayChannelActivity::class.java)
        intent.putExtra("selectServicePackae", entity.sid)
        intent.putExtra("isStandard", isStandard)
        intent.putExtra("inputPurchaseTime", pageOpenTime)
        intent.putExtra("intentPurchaseFrom", fromSource)
        intent.putExtra("inputPurchaseLevel", inputPurchaseLevel)
        intent.putExtra("payByChannel", payByChannel)
        // Launching through purchaseLauncher means returning from the pay screen triggers the
        // quiet reload registered in onAttach.
        purchaseLauncher?.launch(intent)
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        pageOpenTime = System.currentTimeMillis()
        GlobalState.duration = System.currentTimeMillis()
        // Everything in this block, including the first load, runs only when binding exists.
        binding?.run {
            requireActivity().also {
                (it as BaseSwipeBackActivity).setSupportActionBar(toolbar)
                it.supportActionBar?.run {
                    setDisplayHomeAsUpEnabled(true)
                    setElevation(UiHelper.dpToPx(requireContext(), 4f))
                }
            }
            toolbar.setNavigationOnClickListener {
                requireActivity().finish()
            }
            requireActivity().intent?.run {
                // Arriving from notification 105 dismisses that notification.
                if (getIntExtra("Notify_Key", 0) == 105) {
                    val notificationManager =
                        requireActivity().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    notificationManager.cancel(105)
                }
                // GlobalState.token is set to the same origin string as fromSource.
                getStringExtra("FireBaseFrom")?.let {
                    fromSource = it
                    GlobalState.token = it
                }
            }
            toolbarInclude.run {
                swipeRefresh.setOnRefreshListener(this@PurchaseFragment)
                header.recyclerView.run {
                    setHasFixedSize(true)
                    // The grid adapter starts from serviceData, usually null at this point, and is
                    // replaced by bindServiceData once data arrives.
                    this@PurchaseFragment.adapter = ServiceAdapter(requireContext(), serviceData)
                    itemAnimator = DefaultItemAnimator()
                    layoutManager = GridLayoutManager(requireContext(), 2)
                    setHasFixedSize(true)
                    this.adapter = this@PurchaseFragment.adapter
                }
                adapter?.setOnItemClickListener(this@PurchaseFragment)
                row3.setOnClickListener(this@PurchaseFragment)
                label1.setOnClickListener(this@PurchaseFragment)
                row4.setOnClickListener(this@PurchaseFragment)
                label3.setOnClickListener(this@PurchaseFragment)
                label2.setOnClickListener(this@PurchaseFragment)
                var mainLabel = ""
                activity?.apply {
                    // The formatted text embeds the gid, and the coloured second part is appended
                    // only when concatColoredText returns non-null.
                    mainLabel = String.format(
                        getString(R.string.o),
                        LetsApplication.instance.gid
                    )
                    val onlineService = getString(R.string.B3)
                    val spannableStringBuilder = UiHelper.concatColoredText(
                        mainLabel, onlineService,
                        ContextCompat.getColor(requireContext(), R.color.g)
                    )
                    spannableStringBuilder?.let {
                        label2.text = it
                    }
                }
            }
            // Billing is prepared only while the fragment is attached.
            if (isAttached) {
                GooglePayManager.ensureBillingInitialized()
            }
            //每个版本询问一次
            val version = VersionHelper.getVersionName(requireContext())
            // The key includes the version name, so each new version shows the permission prompt
            // once; the flag is written right after showing, whatever the user answers.
            val askedPermissionKey = "AskedNotificationPer$version"
            if (!LetsApplication.MK.decodeBool(askedPermissionKey, false)) {
                NotificationDialogs.showNotificationPermissionPrompt(requireContext(), false)
                LetsApplication.MK.encode(askedPermissionKey, true)
            }
            // Deep-link data is handled before the first load, which reports the screen, applies
            // the network transformer and shows the error dialog on failure.
            handleIntentData(requireActivity().intent)
            loadPurchaseData(true, true, false, false, true) {}
        }
        // The "hadPurchase" flag is written even when binding was null.
        LetsApplication.MK.encode("hadPurchase", true)
    }

    /**
     * Confirm retries the load with transformer, refresh request and error dialog; the negative
     * button opens HomeActivity when it resolves and finishes the activity in either case.
     */
    private fun showPaymentError(throwable: Throwable?) {
        activity?.apply {
            AppDialogs.showConfirmDialog(
                getString(R.string.Q1),
                getString(R.string.u2),
                getString(R.string.t2),
                false,
                confirmPermission = {
                    if (throwable != null) {
                        // Error code -12 first runs the reset observable and reloads only after it
                        // succeeds; a reset failure is only logged.
                        if (throwable is BaseException && throwable.code == -12) {
                            ApiAgentManager.getInstance().getResetObservable()
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(
                                    {
                                        loadPurchaseData(false, true, false, true, true) {}
                                    },
                                    { e ->
                                        Logger2.log(AppLogger.formatAppError("Purchase Page ResetIpList: ${e.message}"))
                                    }).addTo(getAutoDisposable())
                        } else {
                            loadPurchaseData(false, true, false, true, true) {}
                        }
                    } else {
                        loadPurchaseData(false, true, false, true, true) {}
                    }
                },
                negative = getString(R.string.s2),
                autoDismissNeg = false,
                cancelPermission = {
                    val openApp = Intent(this, HomeActivity::class.java)
                    val canOpen = openApp.resolveActivity(packageManager)
                    if (canOpen != null) {
                        try {
                            startActivity(openApp)
                        } catch (_: Exception) {
                        }
                    }
                    finish()
                }
            )
        }
    }

    /**
     * needReport sends the screen event, compose applies the network transformer, showSwipeRefresh
     * drives the spinner, executeDefaultCase picks the "refresh" request, showErrorDialog chooses
     * the dialog over onError, and callback runs only after a successful bind.
     */
    private fun loadPurchaseData(
        needReport: Boolean,
        compose: Boolean,
        showSwipeRefresh: Boolean,
        executeDefaultCase: Boolean,
        showErrorDialog: Boolean,
        callback: () -> Unit
    ) {
        // The same flag also goes to the request as its second argument.
        val channelType = if (executeDefaultCase) "refresh" else "purchase"
        var subscribe = AppContainer.instance.levelService
            .execute(PayPerServiceUseCase.ServiceRequestValues(channelType, executeDefaultCase))
            .run {
                if (compose) {
                    compose(NetworkType.applyTransformer())
                } else this
            }
            .doOnSubscribe({
                // The spinner is switched on at subscription and off on completion or error, both
                // only when showSwipeRefresh is true, so quiet loads never touch it.
                if (showSwipeRefresh) {
                    binding?.toolbarInclude?.swipeRefresh?.let {
                        if (!it.isRefreshing) {
                            it.isRefreshing = true
                        }
                    }
                }
            })
            .doOnComplete {
                if (showSwipeRefresh && binding?.toolbarInclude?.swipeRefresh?.isRefreshing == true) {
                    binding?.toolbarInclude?.swipeRefresh?.isRefreshing = false
                }
            }
            .doOnError {
                if (showSwipeRefresh && binding?.toolbarInclude?.swipeRefresh?.isRefreshing == true) {
                    binding?.toolbarInclude?.swipeRefresh?.isRefreshing = false
                }
            }
            .subscribe(
                {
                    if (needReport) {
                        var channelNum = -1
                        // Example: 3 available channels with isFlag true reports 3; zero channels,
                        // a null list or isFlag false reports -1.
                        it.data?.availableChannelItems?.size?.takeIf { it > 0 }?.let {
                            channelNum = it
                        }
                        if (!it.isFlag) {
                            channelNum = -1
                        }
                        reportPurchaseScreen(channelNum)
                        // A stored "serviceNeedRefresh" flag triggers a second, quiet "refresh"
                        // load; this method does not clear the flag.
                        if (LetsApplication.MK.decodeBool("serviceNeedRefresh", false)) {
                            loadPurchaseData(false, false, false, true, false) {}
                        }
                    }

                    // No available channels means the data is not bound and callback is skipped;
                    // the error dialog shows only when showErrorDialog is set.
                    if (!(it.data?.availableChannelItems?.size ?: 0 > 0)) {
                        if (showErrorDialog) {
                            showPaymentError(null)
                        }
                        return@subscribe
                    }
                    // 更新服务数据
                    bindServiceData(it.data)
                    callback()
                },
                {
                    if (needReport) {
                        reportPurchaseScreen(-1)
                    }
                    if (showErrorDialog) {
                        showPaymentError(it)
                    } else {
                        // Without the dialog the base onError handles the failure without showing
                        // it and gets a retry that reloads with spinner and "refresh" request.
                        onError(it, showError = false) {
                            loadPurchaseData(false, false, true, true, false) {}
                        }
                    }
                }
            )
        // Tying the subscription to the auto-disposable drops late results once the fragment is
        // disposed.
        subscribe.addTo(getAutoDisposable())
    }

    /**
     * Fields are not zero-padded and hours are not capped: 3,725,000 ms is 3725 s, giving "1:2:5",
     * and 90,000 s gives "25:0:0"; zero or negative input returns "00:00:00".
     */
    private fun formatCountdown(milliseconds: Long): String {
        if (milliseconds <= 0) {
            return "00:00:00"
        }
        val seconds = milliseconds / 1000
        val sec = seconds % 60
        val min = seconds / 60 % 60
        val hour = seconds / 3600
        return Formatter().format("%d:%d:%d", hour, min, sec).toString()
    }

    /**
     * Runs when the countdown completes; hides the notice row and quietly requests fresh data,
     * whose bind may show a new notice.
     */
    private fun onNoticeExpired() {
        binding?.toolbarInclude?.row1?.visibility = View.GONE
        loadPurchaseData(false, false, false, true, false) {}
    }

    /**
     * Fetches plans again with a "purchase" request and no transformer, compares each sid as a
     * string ignoring case, tries platinum first with position 0, then standard with position 1;
     * errors are ignored.
     */
    private fun querySid(sid: String?, cid: String?) {
        AppContainer.instance.levelService
            .execute(PayPerServiceUseCase.ServiceRequestValues("purchase", false))
            .subscribe({
                it.data?.platinumContent?.items?.find { item -> item.sid.toString().equals(sid, true) }
                    ?.let { item ->
                        onItemClick(item, 0, cid)
                        return@subscribe
                    }
                it.data?.standardContent?.items?.find { item -> item.sid.toString().equals(sid, true) }
                    ?.let { item ->
                        onItemClick(item, 1, cid)
                    }
            }, {

            })
            .addTo(getAutoDisposable())
    }

    /**
     * b true uses standard dialog content, false platinum, and null a generic title and text with
     * no left button label; each missing field falls back to a string resource.
     */
    private fun showPurchaseDialog(b: Boolean?) {
        // Nothing is shown once the fragment is detached or its activity is finishing.
        if (isAdded && (activity == null || !requireActivity().isFinishing)) {
            val title = b?.let {
                if (it) standardDialog?.dialogTitle ?: requireContext().getString(R.string.P1)
                else {
                    platinumDialog?.dialogTitle ?: requireContext().getString(R.string.K1)
                }
            } ?: requireContext().getString(R.string.u1)
            val content = b?.let {
                if (it) standardDialog?.dialogContent ?: requireContext().getString(R.string.b1)
                else {
                    platinumDialog?.dialogContent ?: requireContext().getString(R.string.J)
                }
            } ?: requireContext().getString(R.string.S0)
            val left = b?.let {
                if (it) standardDialog?.dialogButton?.dialogButtonName ?: requireContext().getString(R.string.V)
                else platinumDialog?.dialogButton?.dialogButtonName ?: requireContext().getString(R.string.V)
            }
            // With b null the left action does nothing.
            val onLeftAction: () -> Unit = {
                b?.let {
                    var url = if (it) standardDialog?.dialogButton?.dialogButtonUrl else platinumDialog?.dialogButton?.dialogButtonUrl
                    // Without a button URL a resource URL is used, with a fixed host substring
                    // replaced by the stored "external_link" value.
                    if (url == null) {
                        url = requireContext().getString(R.string.Y5)
                        url = url?.replace("intercom.help", LetsApplication.MK.decodeString("external_link", "") ?: "", ignoreCase = true)
                    }
                    if (isAdded && (activity == null || !requireActivity().isFinishing)) {
                        val context = requireContext()
                        val linkUri = Uri.parse(url)
                        // Same link rules as in handleIntentData: custom-scheme links are skipped
                        // without a gid, the "cs" host opens customer service, anything else goes
                        // to ACTION_VIEW when an activity resolves it.
                        if (LetsApplication.instance.gid == 0L) {
                            // without a gid, in-app letsvpn2 links are not opened
                            if (linkUri.scheme?.startsWith("letsvpn2") == true) {
                                return@let
                            }
                        }
                        if (linkUri.scheme.equals("letsvpn2", true) && linkUri.host.equals("cs", true)) {
                            val message = linkUri.getQueryParameter("message")
                            NotificationDialogs.openCustomerService(context, message)
                        } else {
                            val intent = Intent(Intent.ACTION_VIEW, linkUri)
                            val canOpen = intent.resolveActivity(context.packageManager)
                            if (canOpen != null) {
                                try {
                                    context.startActivity(intent)
                                } catch (_: Exception) {
                                }
                            }
                        }

                    }
                }
            }
            val right = requireContext().getString(R.string.Y)
            // The right button runs no extra action.
            val onRightAction: () -> Unit = {
            }
            AppDialogs.showTwoButtonDialog(title, content, left, onLeftAction, right, onRightAction)
        }
    }

    override fun getLogTag() = "purchase"

    override fun getContentView(): View? = binding?.contentLayout

    override fun onRefresh() {
        // A pull-to-refresh shows the spinner, asks for the "refresh" type and reports failures
        // through onError with a retry, not the dialog.
        loadPurchaseData(false, false, true, true, false) {}
    }

    override fun onClick(v: View?) {
        // Two view ids open the platinum dialog, two open the standard dialog, and one opens the
        // notification permission prompt.
        if (v?.id == R.id.D1 || v?.id == R.id.J3) {
            showPurchaseDialog(false)
        } else if (v?.id == R.id.H1 || v?.id == R.id.W3) {
            showPurchaseDialog(true)
        } else if (v?.id == R.id.T3) {
            NotificationDialogs.showNotificationPermissionPrompt(requireContext(), true)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated without attaching to the container; the fragment framework adds the returned
        // root.
        binding = ToolbarIncludeBinding.inflate(inflater, container, false)
        return binding?.root
    }


    override fun onDestroy() {
        super.onDestroy()
        // Removes every callback and message still queued on the main-thread handler.
        handler.removeCallbacksAndMessages(null)
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the binding lets the view hierarchy be released while the fragment instance
        // lives on.
        binding = null
    }


    override fun onStart() {
        super.onStart()
        // Re-reads the activity intent each start; data already processed was cleared, so it does
        // not fire twice.
        handleIntentData(requireActivity().intent)
    }


}
