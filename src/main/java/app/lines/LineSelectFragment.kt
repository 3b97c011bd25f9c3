/*
 * Shows a pull-to-refresh list of line countries and a two-way mode toggle between smart stream
 * and global speed, saving the user's choices to app preferences. Lines come from the select-line
 * use case as an Rx stream, whose subscribe, success and error hooks drive the swipe-refresh
 * spinner, and a scheduler registered in onResume triggers further refreshes. While the proxy
 * service reports state 2, a country or mode change is not saved at once: the requested value goes
 * into a temporary preference key, connectModeSwitched blocks further changes, a loading dialog
 * appears and updateVpnConfig is called. The UPDATE_LINE_RESULT event, delivered through EventBus,
 * then commits the change or reports failure; in any other state the choice is saved immediately.
 */
package app.lines

import android.content.Context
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
import app.App
import app.core2.BaseFragment2
import app.core2.CoroutineUtils
import common.autoDispose
import app.dialog.AppDialogs
import core.RefreshScheduler
import app.binding.RefreshListBinding
import message.model.EventType
import message.model.EventMessage
import message.model.UpdateLineResultEvent
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.jaltabex.LoadingDialogManager
import app.format.LogFormatter2
import app.log.LogWriter
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.notification.ProxyServiceManager
import app.usecase.SelectLineUseCase
import app.core.SupportChat
import app.core.ViewUtils
import world.letsgo.booster.android.R
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.data.bean.Account
import world.letsgo.booster.android.data.bean.LineBean
import world.letsgo.booster.android.exception.BaseException
import world.letsgo.booster.android.pages.base.BaseSwipeBackActivity
import world.letsgo.booster.android.pages.purchase.PurchaseActivity

/**
 * Line selection page: loads the available countries for the user to select, and handles
 * switching the line country and the smart stream mode
 */
class LineSelectFragment : BaseFragment2(), LineAreaAdapter.OnLineAreaListener, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    /**
     * Non-null only between onCreateView and onDestroyView; every UI helper reads it through safe
     * calls, so Rx callbacks, coroutines or events that land after the view is destroyed do
     * nothing to the UI.
     */
    private var binding: RefreshListBinding? = null
    /**
     * Created in initView only when binding is set; updateLine and onLineSelected assume it
     * already exists.
     */
    private lateinit var mAdapter: LineAreaAdapter
    /**
     * Token returned by RefreshScheduler.register in onResume, handed back in onPause so the same
     * callback is removed.
     */
    private var nodeRequestId: UUID? = null
    /**
     * Built with a lambda so the context is fetched only when a dialog is shown; cleared in
     * onDestroyView, after which every switchHelper?. call is skipped.
     */
    private var switchHelper: SwitchDialogs? = null
    /**
     * This is true from the start of a connected mode or country switch until its UPDATE_LINE_RESULT
     * arrives.
     */
    private var connectModeSwitched = false
    /**
     * Adapter position of a country picked while connected; the adapter highlight moves to it only
     * when a successful country result arrives.
     */
    private var pendingCountryIndex: Int? = null
    /**
     * Given to LineAreaAdapter when it is created; updateLine clears and refills this same list,
     * then calls notifyDataSetChanged.
     */
    private val countries: MutableList<String> = ArrayList()

    override fun getPageName(): String? = "country"

    /**
     * Runs the deep-link handling again for an intent delivered to an already running page.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    /**
     * Returns at once when the intent carries no data URI; otherwise upgrade=true runs the
     * activity's update check, open=true opens support chat, and jump may hold a link to open.
     */
    private fun handleIntent(intent: Intent?) {
        val data = intent?.data ?: return

        val jump = data.getQueryParameter("jump")
        if (data.getBooleanQueryParameter("upgrade", false)) {
            (requireActivity() as BaseSwipeBackActivity).checkUpdate()
        }

        if (data.getBooleanQueryParameter("open", false)) {
            SupportChat.openChatFromDialog()
        }

        // The prefix checks ignore case, so an https link passes the http check; any other jump
        // value is ignored.
        if (!TextUtils.isEmpty(jump) && jump != null && (jump.startsWith("http", true) || jump.startsWith("letsvpn2:", true))) {
            val context = requireContext()
            val uri = Uri.parse(jump)
            // A custom-scheme link whose host is cs opens support chat with its message parameter,
            // which is null when absent; every other accepted link goes to a VIEW intent.
            if (uri.scheme.equals("letsvpn2", true) && uri.host.equals("cs", true)) {
                // Support chat deep link
                SupportChat.openChatWithMessage(uri.getQueryParameter("message"))
            } else {
                val viewIntent = Intent("android.intent.action.VIEW", uri)
                // Skips the launch when no installed activity can handle the URI; the try still
                // catches a failing start.
                if (viewIntent.resolveActivity(context.packageManager) != null) {
                    try {
                        context.startActivity(viewIntent)
                    } catch (e: Exception) {
                        // Ignore links that cannot be opened
                    }
                }
            }
        }

        // Clearing the data marks the intent as handled, so the call from initView on a later view
        // creation finds no data and returns early.
        intent.data = null
    }

    /**
     * All wiring, including EventBus registration, happens only when onCreateView has set binding.
     */
    override fun initView(view: View, savedInstanceState: Bundle?) {
        binding?.let { binding ->
            (requireActivity() as BaseSwipeBackActivity).setSupportActionBar(binding.toolbar)
            (requireActivity() as BaseSwipeBackActivity).supportActionBar?.apply {
                t(true)
                // Toolbar shadow of 4dp, converted to pixels for the current screen density.
                elevation = ViewUtils.dp2px(requireContext(), 4f)
            }

            binding.toolbar.setNavigationOnClickListener {
                requireActivity().finish()
            }

            // The adapter reports selections and level restrictions back to this fragment through
            // onLineSelected, onStandardRestricted and onExpiredRestricted.
            mAdapter = LineAreaAdapter(requireContext(), countries).apply {
                setListener(this@LineSelectFragment)
            }

            binding.recyclerView.apply {
                setHasFixedSize(true)
                itemAnimator = DefaultItemAnimator()
                layoutManager = LinearLayoutManager(requireContext())
                adapter = mAdapter
            }

            binding.refreshLayout.setOnRefreshListener(this)

            // Both header labels go to onClick, which feeds them into the same listener as the
            // switch.
            binding.header.globalSpeed.setOnClickListener(this)
            binding.header.smartStream.setOnClickListener(this)

            // Toggle switch UI and behavior
            val smartStreamSwitch = binding.header.infoRow.switchButtonSelectMode
            smartStreamSwitch.setOnCheckedChangeListener(smartStreamListener)
            // Make the container clickable to toggle
            binding.header.infoRow.selectModeRow.setOnClickListener {
                // Reads the stored flag rather than the widget, so a row tap always asks for the
                // opposite of the saved mode.
                val current = isSmartStreamEnabled()
                // Toggle using the same path as the switch itself
                smartStreamListener.onCheckedChanged(smartStreamSwitch, !current)
            }

            ViewUtils.applyTextStyle(binding.header.globalSpeed)
            ViewUtils.applyTextStyle(binding.header.smartStream)

            // setChecked here fires smartStreamListener only if the checked state changes, and
            // then the value equals the stored flag, so the listener returns at its first check.
            updateToggleColors(isSmartStreamEnabled())

            switchHelper = SwitchDialogs { requireContext() }

            handleIntent(requireActivity().intent)

            // Register event listeners
            EventBus.getDefault().register(this)
        }
    }

    /**
     * Does nothing once the fragment is detached or the activity is finishing; the extra records
     * the source, "Func Mode" when isSwitchMode is true and "Func Country" otherwise.
     */
    private fun openPurchase(isSwitchMode: Boolean) {
        if (isAdded && !requireActivity().isFinishing) {
            val from = if (isSwitchMode) "Func Mode" else "Func Country"
            val context: Context = requireActivity()
            val intent = Intent(context, PurchaseActivity::class.java)
            intent.putExtra("purchase-open-from", from)
            if (intent.resolveActivity(context.packageManager) != null) {
                try {
                    context.startActivity(intent)
                } catch (e: Exception) {
                    // Ignore a purchase page that cannot be started
                }
            }
        }
    }

    /**
     * The requested mode is written to the temporary key first in both branches; only the
     * connected branch waits for a result event before is_smart_stream changes.
     */
    private fun applySmartStreamMode(isChecked: Boolean) {
        LetsApplication.preferences().putBoolean("SwitchIsSmartStreamTemp02", isChecked)
        if (ProxyServiceManager.instanceSync.currentState == 2) {
            // Connected state, update the VPN config with the new connection mode
            connectModeSwitched = true
            updateSwitchUi(isChecked)
            // Tells onMessageEvent that the coming result belongs to a mode switch;
            // switchLineCountry sets it to false for country switches.
            LetsApplication.preferences().putBoolean("IsSwitchConnectMode", true)

            val area = getSelectedArea()

            // Only shows the loading dialog; resetConnection dismisses it when the result event
            // arrives.
            disconnect()
            ProxyServiceManager.instanceSync.updateVpnConfig(area, isChecked)

            // The result arrives as an UPDATE_LINE_RESULT event in onMessageEvent
        } else {
            // Not connected state, directly switch connection mode
            saveSmartStream(isChecked)
            // The flag is saved before the toggle is redrawn, so the listener fired by setChecked
            // sees matching values and returns.
            updateToggleColors(isChecked)
        }
    }

    /**
     * Shows the purchase confirmation; only confirming opens the purchase page.
     */
    private fun requestSmartStreamChange(isChecked: Boolean) {
        switchHelper?.showPurchaseConfirm(isChecked) {
            openPurchase(isChecked)
        }
    }

    /**
     * Single entry point for the switch, the row and both header labels. Requests that match the
     * stored flag or arrive while busy are dropped. An expired level always gets the purchase tip;
     * a standard level may turn smart stream on but asking to turn it off shows the purchase
     * confirmation. Example: a standard user with smart stream on taps global speed, isChecked is
     * false, the purchase confirm opens and nothing is saved.
     */
    private val smartStreamListener = CompoundButton.OnCheckedChangeListener { _, isChecked ->
        val current = isSmartStreamEnabled()
        if ((isChecked && current) || (!isChecked && !current)) return@OnCheckedChangeListener
        if (isConnectionBusy()) return@OnCheckedChangeListener

        // A fresh Account is built on each call to read the current level.
        val level = Account().userCurrentLevel
        if (level.equals("expired", ignoreCase = true)) {
            requestStreamChange(true)
            return@OnCheckedChangeListener
        }
        if (!isChecked && level.equals("standard", ignoreCase = true)) {
            requestSmartStreamChange(true)
            return@OnCheckedChangeListener
        }

        // Apply change (actual switching logic handles connection state)
        switchHelper?.showSwitchTip(isChecked) {
            // Runs only after the user confirms the switch tip; the mode is neither saved nor
            // applied before that.
            applySmartStreamMode(isChecked)
        }
    }

    /**
     * Country restriction for a standard level: the purchase confirmation opens the purchase page
     * with the "Func Country" source.
     */
    override fun onStandardRestricted() {
        requestSmartStreamChange(false)
    }

    // --- Refresh --- //
    override fun onRefresh() {
        // Used by pull-to-refresh and the scheduler: forced, with the spinner, and not silent, so
        // the ETag is honoured and an unchanged list ends as a 304 that the error handler drops.
        loadLines(DataFetchOptions(
            isShowLoading = false,
            isShowRefreshing = true,
            isRefresh = true,
            isSilent = false,
        ))
    }

    // --- Others --- //
    override fun onExpiredRestricted() {
        // Country restriction for an expired level: the purchase tip with the "Func Country"
        // source.
        requestStreamChange(false)
    }

    // --- Click --- //
    override fun onClick(view: View?) {
        // The switch may be null; the listener ignores its button argument, so passing null is
        // harmless.
        val smartStreamSwitch = binding?.header?.infoRow?.switchButtonSelectMode
        val current = isSmartStreamEnabled()

        // Tapping the label of the mode already active does nothing; only the other label asks for
        // a change.
        when (view?.id) {
            // Global speed: leave smart stream mode
            R.id.globalSpeed -> {
                if (current) {
                    smartStreamListener.onCheckedChanged(smartStreamSwitch, false)
                    return
                }
            }

            // Smart stream: enter smart stream mode
            R.id.smartStream -> {
                if (!current) {
                    smartStreamListener.onCheckedChanged(smartStreamSwitch, true)
                }
            }
        }
    }

    /**
     * Check if the current connection state is busy
     *
     * @return true if the connection state is busy, otherwise false
     */
    private fun isConnectionBusy(): Boolean {
        // States 1 and 3 and a mode or country switch still in flight all block new changes; state 2 counts
        // as connected.
        return ProxyServiceManager.instanceSync.currentState == 1 ||
            ProxyServiceManager.instanceSync.currentState == 3 ||
            connectModeSwitched
    }

    /**
     * Dismiss the loading shown while switching
     */
    private fun resetConnection() {
        // Only dismisses the loading dialog that disconnect showed.
        LoadingDialogManager.dismissLoading()
    }

    /**
     * Load line data
     *
     * @param dataFetchOptions Data loading options
     */
    private fun loadLines(dataFetchOptions: DataFetchOptions) {
        // isRefresh becomes forceRefresh and isSilent becomes ignoreETag; the subscription is
        // disposed together with the fragment's composite disposable.
        App.instance()
            .selectLineUseCase()
            .execute(
                SelectLineUseCase.SelectLineRequest(
                    forceRefresh = dataFetchOptions.isRefresh,
                    ignoreETag = dataFetchOptions.isSilent,
                )
            )
            .run {
                // The loading dialog wraps the stream only when asked, which among the calls here
                // is only the onStart load.
                if (dataFetchOptions.isShowLoading) {
                    compose(LoadingDialogManager.loadingTransformer<SelectLineUseCase.SelectedLine>())
                } else {
                    this
                }
            }
            .doOnSubscribe(LoadingStartConsumer(dataFetchOptions, this))
            .l(LoadSuccessConsumer(dataFetchOptions, this))
            .doOnError(LoadErrorConsumer(dataFetchOptions, this))
            .subscribe(
                Consumer<SelectLineUseCase.SelectedLine> { response ->
                    updateLine(response.line)
                },
                Consumer<Throwable> { throwable ->
                    throwable.localizedMessage?.let {
                        LogWriter.log(
                            LogFormatter2.formatAction(
                                "refresh lines data",
                                it,
                            ),
                        )
                    }
                    // HTTP 304 Not Modified means the list is unchanged: no error is shown and the
                    // current list stays.
                    if (throwable is BaseException
                        && throwable.code == 304
                    ) {
                        return@Consumer
                    }
                    // Any other error shows an error with a retry that forces a reload and ignores
                    // the ETag, so the retry gets a full response rather than another 304.
                    showError(throwable, true) {
                        loadLines(
                            DataFetchOptions(
                                isShowLoading = false,
                                isShowRefreshing = true,
                                isRefresh = true,
                                isSilent = true,
                            )
                        )
                    }
                },
            )
            .autoDispose(compositeDisposable())
    }

    /**
     * Show the purchase tip, opening the purchase page when confirmed
     *
     * @param isChecked Whether the switch is checked
     */
    private fun requestStreamChange(isChecked: Boolean) {
        // Expired-level path: shows the purchase tip and opens the purchase page on confirm.
        switchHelper?.showPurchaseTip(isChecked) {
            openPurchase(isChecked)
        }
    }

    /**
     * Check if the smart stream is enabled
     *
     * @return true if the smart stream is enabled
     */
    private fun isSmartStreamEnabled(): Boolean {
        // An empty preference reads as smart stream on.
        return LetsApplication.preferences().getBoolean("is_smart_stream", true)
    }

    override fun onLineSelected(country: String, position: Int) {
        // Ignored while the service is in state 1 or 3 or a mode or country switch is still
        // waiting for its result.
        if (isConnectionBusy()) return

        LogWriter.log(LogFormatter2.format("Switch Country $country"))

        // Connected: the country is only stored as a temporary request, and the saved area and
        // highlight wait for a successful result.
        if (ProxyServiceManager.instanceSync.currentState == 2) {
            pendingCountryIndex = position
            connectModeSwitched = true
            switchLineCountry(country)
        } else {
            // Save the selected country
            saveSelectedArea(country)
            mAdapter.refresh(position)
            // Choosing any position other than 0 removes the auto-connect country key; position 0
            // leaves it in place.
            if (position != 0) LetsApplication.preferences().remove("net_line_auto_connect_country")
        }
    }

    /**
     * Save the selected country
     *
     * @param area The selected country
     */
    private fun saveSelectedArea(area: String) {
        LetsApplication.preferences().putString("user_select_line_area", area)
    }

    /**
     * Save the smart stream state
     *
     * @param isChecked Whether the smart stream is enabled
     */
    private fun saveSmartStream(isChecked: Boolean) {
        // is_smart_stream is the committed flag read by isSmartStreamEnabled; the temporary key
        // only holds a requested value until a switch result arrives.
        LetsApplication.preferences().putBoolean("is_smart_stream", isChecked)
    }

    /**
     * Get the selected country
     *
     * @return The selected country
     */
    private fun getSelectedArea(): String? {
        // Falls back to "00" when no country has been saved yet.
        return LetsApplication.preferences().getString("user_select_line_area", "00")
    }

    /**
     * Update the line information
     *
     * @param lineBean Line information
     */
    private fun updateLine(lineBean: LineBean?) {
        // A null bean or null list leaves the list empty; the branch below only logs which of
        // these cases occurred.
        countries.clear()
        lineBean?.lineCountryList?.let { countries.addAll(it) }

        if (countries.isEmpty()) {
            LogWriter.log(LogFormatter2.formatAction("refresh lines data", "data is null"))
            if (lineBean == null) {
                LogWriter.log("lineBean is null")
            } else {
                if (lineBean.lineCountryList == null || lineBean.lineCountryList?.isEmpty() == true) {
                    LogWriter.log("lineCountryList size is ${lineBean.lineCountryList?.size}")
                }
            }
        }

        mAdapter.notifyDataSetChanged()

        // Scroll the list to the selected item
        val targetArea = getSelectedArea()
        // Case-insensitive match in the new list, with -1 mapped to null so there is no scroll; a
        // stored "jp" in ["US", "JP"] gives 1.
        val selectedPosition = if (targetArea != null) {
            lineBean?.lineCountryList?.indexOfFirst { it.equals(targetArea, true) }
                ?.takeIf { it >= 0 }
        } else null

        selectedPosition?.let {
            binding?.recyclerView?.context?.let { context ->
                val smoothScroller = CenterSmoothScroller(context)
                smoothScroller.targetPosition = it
                binding?.recyclerView?.layoutManager?.startSmoothScroll(smoothScroller)
            }
        }
    }

    /**
     * isShowLoading shows the blocking dialog, isShowRefreshing drives the swipe spinner,
     * isRefresh forces a reload and isSilent ignores the ETag.
     */
    data class DataFetchOptions(
        val isShowLoading: Boolean,
        val isShowRefreshing: Boolean,
        val isRefresh: Boolean,
        val isSilent: Boolean,
    )

    /**
     * Runs on subscribe, so a scheduler-triggered refresh shows the spinner even though the user
     * did not pull.
     */
    private class LoadingStartConsumer(
        private val options: DataFetchOptions,
        private val fragment: LineSelectFragment,
    ) : Consumer<Disposable> {
        override fun accept(t: Disposable) {
            if (options.isShowRefreshing) {
                fragment.binding?.refreshLayout?.isRefreshing = true
            }
        }
    }

    /**
     * Turns the spinner off only for requests that own it and only if it is still showing.
     */
    private class LoadSuccessConsumer(
        private val options: DataFetchOptions,
        private val fragment: LineSelectFragment,
    ) : Consumer<SelectLineUseCase.SelectedLine> {
        override fun accept(t: SelectLineUseCase.SelectedLine) {
            if (options.isShowRefreshing
                && fragment.binding?.refreshLayout?.isRefreshing == true
            ) {
                fragment.binding?.refreshLayout?.isRefreshing = false
            }
        }
    }

    /**
     * Same as the success case, so the spinner also stops after any failure, including the 304
     * case.
     */
    private class LoadErrorConsumer(
        private val options: DataFetchOptions,
        private val fragment: LineSelectFragment,
    ) : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            if (options.isShowRefreshing
                && fragment.binding?.refreshLayout?.isRefreshing == true
            ) {
                fragment.binding?.refreshLayout?.isRefreshing = false
            }
        }
    }

    /**
     * Handles the result of a line or connection mode update
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: EventMessage) {
        // Delivered on the main thread; only UPDATE_LINE_RESULT is handled and other event types
        // are ignored.
        when (event.type) {
            EventType.UPDATE_LINE_RESULT -> {
                // Reset connection source tracking
                connectModeSwitched = false

                // Process the event data
                val isSwitchMode = LetsApplication.preferences().getBoolean("IsSwitchConnectMode")
                // Assumes every UPDATE_LINE_RESULT event is an UpdateLineResultEvent; another
                // class would throw here.
                val eventData = event as UpdateLineResultEvent
                LogWriter.log(LogFormatter2.format("Update Mode: $isSwitchMode ,Result: ${eventData.isSuccess}"))

                // Dismiss the loading shown while switching
                resetConnection()

                if (isSwitchMode) {
                    // Switch connection mode, display the corresponding Toast based on the result
                    if (eventData.success) {
                        // Successfully updated the configuration
                        showToast(requireContext().getString(R.string.switch_mode_success))

                        AppDialogs.logAppDialogEvent("switch-mode-success", "show")

                        // On success the requested mode is copied from the temporary key into
                        // is_smart_stream and the key is removed; the toggle already shows it from
                        // applySmartStreamMode.
                        lifecycleScope.launch(Dispatchers.b() + CoroutineUtils.exceptionHandler) {
                            if (LetsApplication.preferences().contains("SwitchIsSmartStreamTemp02")) {
                                val value = LetsApplication.preferences().getBoolean("SwitchIsSmartStreamTemp02")
                                saveSmartStream(value)
                                LetsApplication.preferences().remove("SwitchIsSmartStreamTemp02")
                            }
                        }

                    } else {
                        // Failed to update configuration
                        switchHelper?.showSwitchFailed(true) { }
                        lifecycleScope.launch(Dispatchers.b() + CoroutineUtils.exceptionHandler) {
                            if (LetsApplication.preferences().contains("SwitchIsSmartStreamTemp02")) {
                                val value = LetsApplication.preferences().getBoolean("SwitchIsSmartStreamTemp02")
                                val current = isSmartStreamEnabled()
                                // The stored flag is inverted only when it already equals the
                                // requested value; the toggle is redrawn to the stored flag either
                                // way. The temporary key is left in place.
                                if (value == current) {
                                    saveSmartStream(!current)
                                    launch(Dispatchers.c()) { updateToggleColors(!current) }
                                } else {
                                    launch(Dispatchers.c()) { updateToggleColors(current) }
                                }
                            }
                        }
                    }
                } else {
                    // Switch country
                    if (eventData.success) {
                        // Update country selection and UI
                        val area = LetsApplication.preferences().getString("SwitchLineCountryTemp")
                        // The saved country changes and the success toast appears only while the
                        // temporary key is present.
                        if (area != null) {
                            LogWriter.log(LogFormatter2.format("Update line to country: $area"))
                            saveSelectedArea(area)
                            LetsApplication.preferences().remove("SwitchLineCountryTemp")

                            // Display the toast of successful change
                            showToast(requireContext().getString(R.string.switch_country_success))

                            AppDialogs.logAppDialogEvent("switch-country-success", "show")
                        }

                        // The highlight moves to the stored position, with the same position-0
                        // rule for the auto-connect key as onLineSelected.
                        pendingCountryIndex?.let { index ->
                            mAdapter.refresh(index)
                            if (index != 0) LetsApplication.preferences().remove("net_line_auto_connect_country")
                        }
                    } else {
                        // On failure the saved country and the temporary key are left unchanged.
                        switchHelper?.showSwitchFailed(false) { }
                    }
                }
            }

            else -> {}
        }
    }

    private fun switchLineCountry(area: String) {
        // The temporary key holds the requested country until a successful result; the false flag
        // sends that result to the country branch of onMessageEvent.
        LetsApplication.preferences().putString("SwitchLineCountryTemp", area)
        LetsApplication.preferences().putBoolean("IsSwitchConnectMode", false)

        disconnect()

        val mode = isSmartStreamEnabled()
        // The current mode is kept; only the area changes.
        ProxyServiceManager.instanceSync.updateVpnConfig(area, mode)

        // The result arrives as an UPDATE_LINE_RESULT event in onMessageEvent
    }

    // Shows the loading while the line or mode is being switched
    private fun disconnect() {
        LoadingDialogManager.showLoading()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated without attaching to the container; initView and every UI helper depend on this
        // binding.
        binding = RefreshListBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun onResume() {
        super.onResume()
        // The scheduler calls onRefresh only between onResume and onPause, since onPause removes
        // the callback again with the returned id.
        nodeRequestId = RefreshScheduler.register("app36/nodes") {
            onRefresh()
        }
    }

    override fun onPause() {
        super.onPause()
        nodeRequestId?.let { RefreshScheduler.unregister("app36/nodes", it) }
    }

    override fun onStart() {
        super.onStart()
        val dataFetchOptions = DataFetchOptions(
            isShowLoading = true,
            isShowRefreshing = false,
            isRefresh = false,
            isSilent = true,
        )
        // Each start reloads with the blocking dialog, not forced but ignoring the ETag, and then
        // reads the account settings.
        loadLines(dataFetchOptions)
        loadSmartStreamState()
    }

    private fun updateSwitchUi(isChecked: Boolean) {
        updateToggleColors(isChecked)
    }

    /**
     * The active mode label gets the active color and the other label the inactive one; setChecked
     * keeps the switch in step with the labels.
     */
    private fun updateToggleColors(isSmart: Boolean) {
        binding?.let { b ->
            b.header.smartStream.setTextColor(
                ContextCompat.getColor(requireContext(), if (isSmart) R.color.mode_active else R.color.mode_inactive)
            )
            b.header.globalSpeed.setTextColor(
                ContextCompat.getColor(requireContext(), if (isSmart) R.color.mode_inactive else R.color.mode_active)
            )
            b.header.infoRow.switchButtonSelectMode.setChecked(isSmart)
        }
    }

    private fun loadSmartStreamState() {
        lifecycleScope.launch(CoroutineUtils.exceptionHandler) {
            // Requires the host to be a BaseSwipeBackActivity; when f() is true and the state is
            // 2, e() and d() go to updateVpnConfig, otherwise a non-null d() redraws the toggle.
            val result = (activity as BaseSwipeBackActivity).loadAccountSettings()
            if (result.f() && ProxyServiceManager.instanceSync.currentState == 2) {
                ProxyServiceManager.instanceSync.updateVpnConfig(result.e(), result.d())
            } else {
                result.d()?.let { updateToggleColors(it) }
            }
        }
    }

    /**
     * After this, binding and switchHelper are null and EventBus stops delivering, so late
     * callbacks find nothing to update.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
        switchHelper = null
        EventBus.getDefault().unregister(this)
    }

    companion object
}
