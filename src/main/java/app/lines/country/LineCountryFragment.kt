/*
 * Shows the list of line countries and a switch between smart-stream and global mode, and turns
 * the user's choices into stored settings and proxy configuration calls. onStart loads countries
 * through lineUseCase into countryList and re-syncs the mode switch. Row taps arrive in
 * onLineSelected, and toggle or label clicks arrive in onCheckedChanged. When ProxyServiceManager
 * reports state 2, a choice is written to temporary store keys, switchPending is set and
 * updateVpnConfig is called. onMessageEvent then commits or reverts that choice when an
 * UPDATE_LINE_RESULT event arrives. In any other state the choice is stored at once. Deep-link
 * data on the activity intent is handled from initView and from onNewIntent.
 */
package app.lines.country

import analytics2.EventParams
import analytics2.EventTracker
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.di.AppContainer
import app.lines.CenterSmoothScroller
import app.lines.LineAreaAdapter
import app.jaltabex.LoadingDialogManager
import app.log.Logger2
import app.logging.AppLogger
import app.pages.BasePageFragment
import app.pages.addTo
import app.state.CountryResources
import app.ui.binding.RecyclerListBinding
import app.usecase.LineUseCase
import app.dialog.AppDialogs
import app.util.NotificationDialogs
import app.util.UiHelper
import message.model.EventType
import message.model.EventMessage
import message.model.UpdateLineResultEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import kotlinx.coroutines.launch
import proxymanager.ProxyServiceManager
import world.letsgo.booster.android.R
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.data.bean.Account
import world.letsgo.booster.android.data.bean.LineBean
import world.letsgo.booster.android.exception.BaseException
import world.letsgo.booster.android.pages.base.BaseSwipeBackActivity
import world.letsgo.booster.android.pages.purchase.PurchaseActivity

/**
 * 线路国家选择页面。
 */
class LineCountryFragment : BasePageFragment(), LineAreaAdapter.OnLineAreaListener,
    SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Rows shown by the adapter. This same list instance is handed to LineAreaAdapter in initView,
     * and updateLineList clears and refills it in place before calling notifyDataSetChanged.
     */
    private var countryList: MutableList<String> = mutableListOf()

    /**
     * Created in initView. updateLineList, onLineSelected and onMessageEvent call it, so they need
     * initView to have run with a non-null binding.
     */
    private lateinit var mAdapter: LineAreaAdapter

    private var startTime: Long = 0
    /**
     * Set in onCreateView and cleared in onDestroyView. Every use goes through ?. so callbacks
     * that arrive after the view is gone do nothing to the view.
     */
    private var binding: RecyclerListBinding? = null

    /**
     * 标记是否有线路切换请求正在进行中。
     */
    private var switchPending = false

    /**
     * 记录切换中用户选定的位置，切换成功之后再更新选中状态。
     */
    private var pendingPosition: Int? = null

    /**
     * 处理深度链接。
     *
     * @param intent Intent
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Gives intents delivered to an existing instance the same handling that initView applies
        // to the activity's starting intent.
        handleDeepLink(intent)
    }

    /**
     * 深度链接处理
     *
     * @param intent Intent
     */
    private fun handleDeepLink(intent: Intent?) {
        // Nothing happens when the intent has no data. If handleLoginUri returns false, the method
        // returns before reading any query parameter and leaves the data on the intent.
        intent?.data?.let {
            if (!(activity as BaseSwipeBackActivity).handleLoginUri(it)) {
                return
            }

            val jumpUrl = it.getQueryParameter("jump")

            // The upgrade and open flags do not depend on jump. For example,
            // "?upgrade=true&open=true" with no jump runs the update check and the notification
            // dialog, then skips the jump.
            if (it.getBooleanQueryParameter("upgrade", false)) {
                (requireActivity() as BaseSwipeBackActivity).checkUpdate()
            }

            if (it.getBooleanQueryParameter("open", false)) {
                NotificationDialogs.showNotificationDialog(requireContext(), false)
            }

            // The labelled run lets each rejected case leave only the jump block through
            // return@jump, so the data clearing at the end still runs.
            run jump@{
                // Only a jump value starting with "http" or "letsvpn2:" (any case) is opened. A null
                // or empty value skips the jump, but upgrade and open have already been handled above.
                if (TextUtils.isEmpty(jumpUrl) || jumpUrl == null ||
                    !(jumpUrl.startsWith("http", true) || jumpUrl.startsWith("letsvpn2:", true))
                ) {
                    return@jump
                }

                val context = requireContext()
                val uri = Uri.parse(jumpUrl)

                // While gid is 0L, any jump whose scheme contains "letsvpn2" is dropped, but http
                // links still open.
                if (LetsApplication.instance.gid == 0L && uri.scheme?.contains("letsvpn2") == true) {
                    return@jump
                }

                if ("letsvpn2".equals(uri.scheme, true) &&
                    "cs".equals(uri.host, true)
                ) {
                    val msg = uri.getQueryParameter("message")
                    NotificationDialogs.openCustomerService(context, msg)
                    return@jump
                }

                val jumpIntent = Intent(Intent.ACTION_VIEW, uri)
                // The intent is started only when some activity resolves it, and exceptions from
                // startActivity are swallowed, so a failed jump leaves no trace.
                if (jumpIntent.resolveActivity(context.packageManager) != null) {
                    try {
                        context.startActivity(jumpIntent)
                    } catch (ex: Exception) {
                        // ignored
                    }
                }
            }

            // Clearing the data marks the link as consumed, so a later handleDeepLink call with
            // the same intent finds nothing and does not repeat dialogs or jumps.
            intent.data = null
        }
    }

    /**
     * 线路列表数据
     */
    private fun execGetData(tryNextIfHasOpti: Boolean, isRefresh: Boolean, isFinished: Boolean) {
        // isFinished goes into the request. onStart calls with (true, false, false);
        // pull-to-refresh and the error retry call with (false, true, true).
        var observable = AppContainer.instance.lineUseCase.execute(LineUseCase.RequestValues(isFinished))
        if (tryNextIfHasOpti) {
            // The stream is wrapped by LoadingDialogManager.loadingTransformer() only when the
            // first flag is true, so refresh calls rely on the swipe spinner instead.
            observable = observable.compose(LoadingDialogManager.loadingTransformer())
        }
        observable
            .doOnSubscribe {
                // The spinner is turned on at subscription only for refresh calls. doOnNext and
                // doOnError turn it off, and only when it is still showing.
                if (isRefresh) {
                    binding?.swipeRefresh?.isRefreshing = true
                }
            }
            .doOnNext {
                if (isRefresh && binding?.swipeRefresh?.isRefreshing == true) {
                    binding?.swipeRefresh?.isRefreshing = false
                }
            }
            .doOnError {
                if (isRefresh && binding?.swipeRefresh?.isRefreshing == true) {
                    binding?.swipeRefresh?.isRefreshing = false
                }
            }
            .subscribe({
                updateLineList(it.lineBean)
            }, {
                // A BaseException with code 304 ends the request quietly: no error UI, and the
                // list keeps its current rows.
                if (it is BaseException && it.code == 304) {
                    return@subscribe
                }
                // Other errors go to onError with a retry block that reruns the request as a
                // refresh, so a retry shows the swipe spinner.
                onError(it, true) {
                    execGetData(false, true, true)
                }
            }).addTo(autoDisposable)
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        startTime = System.currentTimeMillis()

        // Everything in initView runs only when binding is non-null, which needs onCreateView to
        // have inflated it first.
        binding?.run {
            (requireActivity() as BaseSwipeBackActivity).setSupportActionBar(this.toolbar)

            (requireActivity() as BaseSwipeBackActivity).supportActionBar?.let {
                it.setDisplayHomeAsUpEnabled(true)
                it.elevation = UiHelper.dpToPx(requireContext(), 4.0f)
            }

            this.toolbar.setNavigationOnClickListener {
                requireActivity().finish()
            }

            // The adapter receives countryList itself, which updateLineList later refills.
            mAdapter = LineAreaAdapter(requireContext(), countryList)
            mAdapter.setListener(this@LineCountryFragment)

            this.recyclerView.run {
                this.setHasFixedSize(true)
                this.itemAnimator = DefaultItemAnimator()
                this.layoutManager = LinearLayoutManager(requireContext())
                this.adapter = this@LineCountryFragment.mAdapter
            }
            this.swipeRefresh.setOnRefreshListener(this@LineCountryFragment)

            // Clicks on the two labels go to onClick, which only flips the toggle. The actual mode
            // change happens in onCheckedChanged.
            this.includeMethodSwitch.globalSpeed.setOnClickListener(this@LineCountryFragment)
            this.includeMethodSwitch.smartStream.setOnClickListener(this@LineCountryFragment)
            this.includeMethodSwitch.includedFooter.toggle.setOnCheckedChangeListener(this@LineCountryFragment)

            UiHelper.setRippleBackground(this.includeMethodSwitch.globalSpeed)
            UiHelper.setRippleBackground(this.includeMethodSwitch.smartStream)

            // The initial state comes from the stored "is_smart_stream" flag, defaulting to true.
            // The toggle is set to that same value, so onCheckedChanged returns at once instead of
            // starting a switch.
            updateSmartStreamUi(LetsApplication.store.decodeBool("is_smart_stream", true))

            handleDeepLink(requireActivity().intent)

            // Registered here and unregistered in onDestroyView, so onMessageEvent receives events
            // only while a view exists.
            EventBus.getDefault().register(this@LineCountryFragment)
        }
    }

    /**
     * 打开购买页面。
     *
     * @param from String
     */
    private fun openPurchaseScreen(from: String?) {
        // Skips opening the screen when the activity is finishing or the fragment is not added.
        if (!requireActivity().isFinishing && isAdded) {
            Intent(requireActivity(), PurchaseActivity::class.java).let {
                it.putExtra("FireBaseFrom", from)
                if (it.resolveActivity(requireActivity().packageManager) != null) {
                    try {
                        requireActivity().startActivity(it)
                    } catch (ex: Exception) {
                        // ignored
                    }
                }
            }
        }
    }

    /**
     * 显示购买对话框。
     *
     * @param level String
     * @param isMode Boolean
     */
    fun showPurchaseDialog(level: String?, isMode: Boolean) {
        // A level of "expired" (any case) replaces the upgrade prompt with the renew dialog.
        // isMode chooses "Func Mode" or "Func Country" for both tracking and the purchase extra.
        if ("expired".equals(level, true)) {
            showPaymentExpiredDialog(if (isMode) "Func Mode" else "Func Country")
            return
        }

        var startDialogTime: Long = 0

        AppDialogs.showConfirmDialog(
            requireContext().getString(R.string.dialog_title_tip),
            requireContext().getString(R.string.dialog_desc_guide_upgrade),
            requireContext().getString(R.string.dialog_btn_upgrade),
            false,
            {
                val eventParams = EventParams()
                eventParams.put("Clicked", "purchase")
                eventParams.put("RTT", System.currentTimeMillis() - startDialogTime)
                EventTracker.trackEvent(
                    eventParams,
                    3,
                    if (isMode) "DLG_Purchase_Mode" else "DLG_Purchase_Country"
                )

                openPurchaseScreen(if (isMode) "Func Mode" else "Func Country")
            }, requireContext().getString(R.string.dialog_btn_cancel), false, {
                val eventParams = EventParams()
                eventParams.put("Clicked", "cancel")
                eventParams.put("RTT", System.currentTimeMillis() - startDialogTime)
                EventTracker.trackEvent(
                    eventParams,
                    3,
                    if (isMode) "DLG_Purchase_Mode" else "DLG_Purchase_Country"
                )
            }
        )

        // Runs after showConfirmDialog returns. The button lambdas read this captured variable at
        // click time, so RTT runs from just after the dialog is shown to the click. For example,
        // shown at 10000 ms and clicked at 12500 ms gives 2500.
        startDialogTime = System.currentTimeMillis()
    }

    /**
     * 显示会员过期对话框。
     *
     * @param from String
     */
    private fun showPaymentExpiredDialog(from: String) {
        var startDialogTime: Long = 0

        AppDialogs.showConfirmDialog(
            resources.getString(R.string.dialog_title_payment_expired),
            resources.getString(R.string.dialog_desc_payment_expired),
            resources.getString(R.string.dialog_btn_renew),
            false,
            {
                val eventParams = EventParams()
                eventParams.put("Clicked", "purchase")
                eventParams.put("RTT", System.currentTimeMillis() - startDialogTime)
                // A from of "Func Country" (any case) logs DLG_Purchase_Country; any other value
                // logs DLG_Purchase_Mode.
                if (from.equals("Func Country", true)) {
                    EventTracker.trackEvent(eventParams, 3, "DLG_Purchase_Country")
                } else {
                    EventTracker.trackEvent(eventParams, 3, "DLG_Purchase_Mode")
                }

                // Attachment is checked again at click time, because the click can come long after
                // the dialog was shown.
                if (isAdded && activity?.isFinishing != true) {
                    val context = requireContext()
                    Intent(context, PurchaseActivity::class.java).let {
                        it.putExtra("FireBaseFrom", from)
                        if (it.resolveActivity(context.packageManager) != null) {
                            try {
                                context.startActivity(it)
                            } catch (ex: Exception) {
                                // ignored
                            }
                        }
                    }
                }
            }, null, false, {}
        )

        startDialogTime = System.currentTimeMillis()
    }

    /**
     * 更新线路列表。
     *
     * @param lineBean LineBean?
     */
    private fun updateLineList(lineBean: LineBean?) {
        // The list is emptied even when lineBean or its country list is null, so a response
        // without countries leaves no rows.
        countryList.clear()
        if (lineBean?.lineCountryList != null) {
            countryList.addAll(lineBean.lineCountryList!!)
        }
        mAdapter.notifyDataSetChanged()

        // Reads the saved choice under the same key that onLineSelected and onMessageEvent write,
        // defaulting to "00".
        var lastLineArea = LetsApplication.store.decodeString(
            "user_select_line_area",
            "00"
        )
        if (lastLineArea != null) {
            // Matching ignores case, and takeIf turns a miss (-1) into null. For example, with
            // rows ["00", "US", "JP"] and saved "jp", index is 2.
            val index = lineBean?.lineCountryList?.indexOfFirst {
                it.equals(lastLineArea, true)
            }?.takeIf { it >= 0 }
            binding?.recyclerView?.let { scrollView ->
                scrollView.context?.run {
                    val layoutManager = CenterSmoothScroller(this)
                    // This return leaves updateLineList itself, because run and let are inline. So
                    // there is no scroll when the saved country is not in the list.
                    layoutManager.targetPosition = index ?: return
                    binding?.recyclerView?.layoutManager?.startSmoothScroll(layoutManager)
                }
            }
        }
    }

    /**
     * 根据流媒体设置刷新 UI 状态。
     */
    private fun refreshUIByState() {
        // Runs in lifecycleScope. runCatching wraps both the activity cast and checkLineSettings,
        // so a failure in either leaves the UI unchanged.
        lifecycleScope.launch {
        var action = runCatching { (activity as BaseSwipeBackActivity).checkLineSettings() }

        action.onSuccess {
            // When the third value is true and the proxy state is 2, the configuration is pushed
            // with the second value as country and the first as the smart flag, matching
            // updateVpnConfig(country, isSmartStream) elsewhere. The switch UI is left alone in
            // that case.
            if (it.third && ProxyServiceManager.getInstance().currentState() == 2) {
                ProxyServiceManager.getInstance().updateVpnConfig(it.second, it.first)
                return@onSuccess
            }
            // Otherwise a non-null first value repaints the mode switch.
            it.first?.let { isSmartStream -> updateSmartStreamUi(isSmartStream) }
        }.onFailure {
            // ignored
        }
        }
    }

    /**
     * 国家代码选择回调。
     *
     * @param countryName String
     * @param position Int
     */
    override fun onLineSelected(countryName: String, position: Int) {
        // State 1 or 3, or a pending switch, rejects any country change with a snackbar.
        if (ProxyServiceManager.getInstance().currentState() == 1 ||
            ProxyServiceManager.getInstance().currentState() == 3 ||
            switchPending
        ) {
            showSnackBar(resources.getString(R.string.toast_line_switching), 3000, true)
            return
        }

        val item = AppLogger.formatGeneralOperate("Line Item Switch Country $countryName")
        Logger2.log(item)

        // 动态切换的状态下，需要先将选择的国家存入临时的值，切换成功之后，再更新真实选择国家。
        if (ProxyServiceManager.getInstance().currentState() == 2) {
            // 保存配置
            LetsApplication.store.encode("SwitchLineCountryTemp", countryName)
            // The position is kept so onMessageEvent can mark the row only after success. The
            // adapter's selection is not changed yet.
            pendingPosition = position
            switchPending = true
            // false marks the pending result as a country change, which is how onMessageEvent
            // chooses its branch.
            LetsApplication.store.encode("IsSwitchConnectMode", false)

            // The loading dialog is skipped only for an expired level with a position other than
            // 0. For example, an expired user picking row 0 sees it, but picking row 4 does not.
            // The configuration update is sent either way.
            if (!Account().userCurrentLevel.equals("expired", true) ||
                position == 0
            ) {
                reconnectVpn()
            }

            val isSmartStream = LetsApplication.store.decodeBool("is_smart_stream", true)
            // The current smart flag is reused, so only the country changes.
            ProxyServiceManager.getInstance().updateVpnConfig(countryName, isSmartStream)
        } else {
            // Outside state 2, the row is marked and the choice stored at once, with no event
            // awaited. Position 0 keeps the auto-connect country.
            mAdapter.refresh(position)
            if (position != 0) {
                // 清空自动选择的国家
                LetsApplication.store.remove("net_line_auto_connect_country")
            }
            // 保存配置
            LetsApplication.store.encode("user_select_line_area", countryName)
        }

        val level = Account().userCurrentLevel
        // Any level other than platinum that picks a row other than 0 gets a purchase prompt after
        // the change is applied or requested. For example, "standard" at position 2 sees the
        // upgrade dialog, and "expired" sees the renew dialog.
        if (!level.equals("platinum", true) && position != 0) {
            showPurchaseDialog(level, false)
        }
    }

    /**
     * Restrictions reported by the adapter lead to the same dialog with the country source, since
     * isMode is false.
     */
    override fun onStandardRestricted() {
        showPurchaseDialog(Account().userCurrentLevel, false)
    }

    override fun onExpiredRestricted() {
        showPurchaseDialog(Account().userCurrentLevel, false)
    }

    /**
     * 根据智能分流的状态，进行 UI 调整。
     *
     * @param isSmartStream Boolean
     */
    private fun updateSmartStreamUi(isSmartStream: Boolean) {
        binding?.includeMethodSwitch?.let {
            // The label of the active mode gets the selected color and the other gets the
            // unselected one. The toggle ends up checked exactly when smart stream is on.
            it.smartStream.setTextColor(if (isSmartStream) {
                ContextCompat.getColor(requireContext(), R.color.mode_selected)
            } else {
                ContextCompat.getColor(requireContext(), R.color.mode_unselected)
            })
            it.globalSpeed.setTextColor(if (isSmartStream) {
                ContextCompat.getColor(requireContext(), R.color.mode_unselected)
            } else {
                ContextCompat.getColor(requireContext(), R.color.mode_selected)
            })
            it.includedFooter.toggle.isChecked = isSmartStream
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The binding created here is what initView, getContentView and the later callbacks read.
        binding = RecyclerListBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
        // Pairs with the registration in initView, so each view lifetime has one subscription.
        EventBus.getDefault().unregister(this)
    }

    override fun getContentView(): View? {
        // The base page receives the container child rather than the root.
        return binding?.container
    }

    // =========================================
    override fun onStart() {
        super.onStart()
        // Each start reloads the list through the loading-dialog path and re-syncs the mode
        // switch.
        execGetData(true, false, false)
        refreshUIByState()
    }

    /**
     * MAIN thread mode delivers on the main thread, so view changes and snackbars here are
     * allowed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(it: EventMessage) {
        // Only UPDATE_LINE_RESULT is handled. The cast below relies on messages of that type being
        // UpdateLineResultEvent.
        if (it.messageType == EventType.UPDATE_LINE_RESULT) {
            // Cleared on success and on failure so a new switch can start. This is the only place
            // switchPending goes back to false.
            switchPending = false
            // Written as false by onLineSelected and true by onCheckedChanged, this flag decides
            // which pending change the result completes.
            val isSwitchConnectMode = LetsApplication.store.decodeBool("IsSwitchConnectMode")
            val evt = it as UpdateLineResultEvent
            val item = AppLogger.formatGeneralOperate(
                "Update Mode: $isSwitchConnectMode ,Result: ${evt.isSuccess}"
            )
            Logger2.log(item)
            LoadingDialogManager.dismissLoading()
            if (evt.isSuccess) {
                if (isSwitchConnectMode) {
                    // The temporary mode is committed to is_smart_stream and then removed. The
                    // "off" snackbar is withheld from expired users.
                    val isSmartStream = LetsApplication.store.decodeBool("SwitchIsSmartStreamTemp")
                    val level = Account().userCurrentLevel
                    if (isSmartStream) {
                        showSnackBar(requireContext().getString(R.string.toast_smart_stream_on), 1500, true)
                    } else {
                        if (!level.equals("expired", true)) {
                            showSnackBar(requireContext().getString(R.string.toast_smart_stream_off), 1500, true)
                        }
                    }
                    LetsApplication.store.encode("is_smart_stream", isSmartStream)
                    LetsApplication.store.remove("SwitchIsSmartStreamTemp")

                    refreshUIByState()
                } else {
                    // The temporary country is committed and removed. "00" is shown with the
                    // auto-select name; any other code goes through
                    // CountryResources.getCountryName.
                    var temp = LetsApplication.store.decodeString("SwitchLineCountryTemp")
                    if (temp != null) {
                        Logger2.log(AppLogger.formatGeneralOperate("Update line to country: $temp"))
                        // 保存配置
                        LetsApplication.store.encode("user_select_line_area", temp)
                        LetsApplication.store.remove("SwitchLineCountryTemp")

                        val message = if (temp == "00") {
                            String.format(
                                resources.getString(R.string.toast_loc_country_chg),
                                resources.getString(R.string.line_auto_select)
                            )
                        } else {
                            String.format(
                                resources.getString(R.string.toast_loc_country_chg),
                                CountryResources.getCountryName(temp)
                            )
                        }

                        val level = Account().userCurrentLevel
                        // Expired users see the message only when the switch went to "00".
                        if (!level.equals("expired", true) || temp == "00") {
                            showSnackBar(message, 1000, true)
                        }
                    }

                    // Marks the row saved by onLineSelected. Position 0 keeps the auto-connect
                    // country.
                    pendingPosition?.let { position ->
                        mAdapter.refresh(position)
                        if (position != 0) {
                            // 清空自动选择的国家
                            LetsApplication.store.remove("net_line_auto_connect_country")
                        }
                    }
                }
            } else {
                val level = Account().userCurrentLevel
                // The failure snackbar is shown to every level except expired.
                if (!level.equals("expired", true)) {
                    showSnackBar(resources.getString(R.string.toast_line_switch_failed), 1000, true)
                }
                if (isSwitchConnectMode) {
                    val isSmartStream = LetsApplication.store.decodeBool("SwitchIsSmartStreamTemp")
                    val isSmartStreamOld = LetsApplication.store.decodeBool("is_smart_stream", true)
                    // The stored flag is flipped only when the temporary value equals it. For
                    // example, stored true and temp false leaves true, and refreshUIByState then
                    // re-syncs the switch.
                    if (isSmartStream == isSmartStreamOld) {
                        LetsApplication.store.encode("is_smart_stream", !isSmartStreamOld)
                    }
                    refreshUIByState()
                }
            }
        }
    }

    /**
     * 执行重连操作。
     */
    private fun reconnectVpn() {
        // Only shows the loading dialog. It is dismissed in onMessageEvent when the switch result
        // arrives.
        LoadingDialogManager.showLoading()
    }

    override fun getLogTag(): String {
        return "country"
    }

    override fun onRefresh() {
        // Pull-to-refresh skips the loading transformer, manages the spinner and passes isFinished
        // as true.
        execGetData(false, true, true)
    }

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        // Returns when the toggle already agrees with the stored flag, so the toggle changes made
        // by updateSmartStreamUi, by onClick or by the reset below do not start a second switch.
        val isSmartStream = LetsApplication.store.decodeBool("is_smart_stream", true)
        if (isChecked && isSmartStream) {
            return
        }
        if (!isChecked && !isSmartStream) {
            return
        }

        // 判断切换是否处于正在切换的状态
        if (switchPending) {
            showSnackBar(resources.getString(R.string.toast_line_switching), 3000, true)
            return
        }

        if (isSmartStream) {
            // 原来是已开启的，则改为关闭
            val level = Account().userCurrentLevel
            // Standard users cannot turn smart stream off. The dialog is shown and the toggle is
            // forced back to checked, which re-enters this method and returns at the first check.
            if (level.equals("standard", true)) {
                showPurchaseDialog(level, true)
                binding?.includeMethodSwitch?.includedFooter?.toggle?.isChecked = true
                return
            }

            LetsApplication.store.encode("SwitchIsSmartStreamTemp", false)
            // Expired users see the renew dialog, but the switch still goes ahead.
            if (level.equals("expired", true)) {
                showPurchaseDialog(level, true)
            }
            // In state 2 the change is only requested. IsSwitchConnectMode set to true sends the
            // result to the mode branch of onMessageEvent, which commits it.
            if (ProxyServiceManager.getInstance().currentState() == 2) {
                switchPending = true
                LetsApplication.store.encode("IsSwitchConnectMode", true)
                val userSelectLineArea = LetsApplication.store.decodeString(
                    "user_select_line_area",
                    "00"
                )

                // No loading dialog for expired users.
                if (!level.equals("expired", true)) {
                    reconnectVpn()
                }

                // Resends the current country (default "00") together with the new flag.
                ProxyServiceManager.getInstance().updateVpnConfig(userSelectLineArea, false)
            } else {
                // Outside state 2 the flag is stored at once and the UI refreshed, with no event
                // awaited.
                LetsApplication.store.encode("is_smart_stream", false)
                // 刷新 UI 状态
                refreshUIByState()
                if (!level.equals("expired", true)) {
                    showSnackBar(requireContext().getString(R.string.toast_smart_stream_off), 2000, true)
                }
            }
        } else {
            // 原来是已关闭的，则改为开启
            LetsApplication.store.encode("SwitchIsSmartStreamTemp", true)
            // Turning smart stream on has no level check, so any level may enable it.
            if (ProxyServiceManager.getInstance().currentState() == 2) {
                switchPending = true
                LetsApplication.store.encode("IsSwitchConnectMode", true)
                val userSelectLineArea = LetsApplication.store.decodeString(
                    "user_select_line_area",
                    "00"
                )

                // The loading dialog is always shown here.
                reconnectVpn()

                ProxyServiceManager.getInstance().updateVpnConfig(userSelectLineArea, true)
            } else {
                showSnackBar(requireContext().getString(R.string.toast_smart_stream_on), 2000, true)
                LetsApplication.store.encode("is_smart_stream", true)
                // 刷新 UI 状态
                refreshUIByState()
            }
        }
    }

    override fun onClick(v: View?) {
        // Each label acts only when its mode is not already active, and it acts by flipping the
        // toggle, so onCheckedChanged runs the change with all its checks.
        if (v?.id == R.id.global_speed) {
            if (!LetsApplication.store.decodeBool("is_smart_stream", true)) {
                return
            }
            binding?.includeMethodSwitch?.includedFooter?.toggle?.isChecked = false
        } else if (v?.id == R.id.smart_stream) {
            if (LetsApplication.store.decodeBool("is_smart_stream", true)) {
                return
            }
            binding?.includeMethodSwitch?.includedFooter?.toggle?.isChecked = true
        }
    }

}
