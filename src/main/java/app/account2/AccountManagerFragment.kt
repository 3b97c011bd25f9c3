/*
 * Shows the account profile screen: account name, level label, remaining time, a password
 * show/hide toggle and a list of bound devices. From this screen the user can copy a device ID,
 * remove a device, buy, or open settings. Device data comes from the device use case through
 * fetchAccountData, whose option flags choose the loading dialog, the swipe spinner, remote
 * refresh and error handling. Each result goes through applyDeviceData, which fills gaps with
 * buildDefaultDeviceData, and then updateDeviceList rewrites the list shared with the adapter.
 * onStart watches the account stream and either sends a logged-out user to the pre-login screen or
 * starts a remote refresh, while deep-link parameters on the host intent are acted on once and
 * then cleared.
 */
package app.account2

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.binding.ProfileFeedBinding
import app.core.SupportChat
import app.core.ViewUtils
import app.core2.AccountViewHelper
import app.core2.BaseFragment2
import app.core2.addTo
import app.dialog.AppDialogs
import app.inject.App
import app.jaltabex.LoadingDialogManager
import app.usecase.DeviceUseCase
import app.usecase.UserDeviceUseCase
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer
import world.letsgo.booster.android.R
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.data.bean.DataInfo
import world.letsgo.booster.android.data.bean.DeviceData
import world.letsgo.booster.android.data.bean.DeviceItem
import world.letsgo.booster.android.dialog.ApiNotificationManager
import world.letsgo.booster.android.pages.accountmanager.setting.AccountSettingActivity
import world.letsgo.booster.android.pages.accountmanager.unlogin.PreLoginActivity
import world.letsgo.booster.android.pages.base.BaseSwipeBackActivity
import world.letsgo.booster.android.pages.purchase.PurchaseActivity
import java.util.ArrayList
import java.util.Locale

/**
 * Acts as its own click, device-row and pull-to-refresh listener, so every user action on the
 * screen lands in a method of this class.
 */
class AccountManagerFragment : BaseFragment2(), View.OnClickListener, DeviceAdapter.Listener,
    SwipeRefreshLayout.OnRefreshListener {
    /**
     * Set in onCreateView and cleared in onDestroyView. Because callbacks reach views through
     * binding?, a result that arrives after the view is gone changes nothing.
     */
    private var binding: ProfileFeedBinding? = null
    /**
     * Holds the count of valid devices from the last list update and is passed to
     * AccountSettingActivity as "Bind-Num". It stays 1 until data arrives, or when the data has no
     * device list.
     */
    private var bindNum = 1
    private var deviceAdapter: DeviceAdapter? = null
    /**
     * The same ArrayList instance handed to the adapter in onViewReady. updateDeviceList mutates
     * it in place and then notifies the adapter, so replacing this reference would detach it from
     * the displayed rows.
     */
    private var deviceList: MutableList<DeviceItem>? = null

    override fun pageName(): String? {
        return "account"
    }

    override fun onNewIntent(intent: Intent?) {
        handleIncomingIntent(intent)
    }

    private fun handleIncomingIntent(intent: Intent?) {
        intent ?: return
        val data = intent.data ?: return
        if (data.getBooleanQueryParameter("upgrade", false)) {
            // The host must be a BaseSwipeBackActivity, otherwise this cast throws.
            val baseSwipeBackActivity = requireActivity() as BaseSwipeBackActivity
            baseSwipeBackActivity.openUpgrade();
        }

        if (data.getBooleanQueryParameter("open", false)) {
            SupportChat.open()
        }
        val jumpUrl = data.getQueryParameter("jump")
        // The "http" prefix also admits https links. Values with any other scheme are ignored.
        if (jumpUrl != null && (jumpUrl.startsWith("http") || jumpUrl.startsWith("letsvpn2:"))) {
            openExternalLink(jumpUrl, requireContext())
        }
        // Clear the handled URI so it is not processed again
        intent.data = null
    }

    /**
     * Wires the toolbar, the click targets, the device list and the refresh listener, and then
     * replays the host intent's deep link.
     */
    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        binding?.apply {
            val actionBar = requireActivity() as BaseSwipeBackActivity
            actionBar.setSupportActionBar(toolbar)

            val actionBar2 = requireActivity() as BaseSwipeBackActivity
            actionBar2.supportActionBar?.apply {
                t(true)
                elevation =
                    ViewUtils.dp2px(
                        requireContext(),
                        4.0f
                    )
            }
            toolbar.setNavigationOnClickListener { closePage() }
            coverImage.apply {
                setOnClickListener(this@AccountManagerFragment)
                ViewUtils.applyPressEffect(this)
            }
            imPwShowHideIcon.setOnClickListener(this@AccountManagerFragment)
            headerLayout.setOnClickListener(this@AccountManagerFragment)
            footerLayout.setOnClickListener(this@AccountManagerFragment)

            // The local, cached fetch with the loading dialog runs only when the host intent
            // carries "Manager-Account-Name". Otherwise the first data comes from the remote fetch
            // started in onStart.
            requireActivity().intent?.getStringExtra("Manager-Account-Name")?.let {
                countText.text = it
                fetchAccountData(
                    FetchDeviceListOptions(
                        isShowLoading = true,
                        isShowRefreshing = false,
                        isRefreshFromRemote = false,
                        isSilent = true
                    )
                )
            }
            ViewUtils.applyPressEffect(binding!!.imPwShowHideIcon);

            // The adapter and deviceList share this one list, which is what lets updateDeviceList
            // refresh rows by mutating deviceList.
            val list = ArrayList<DeviceItem>()
            deviceList = list
            deviceAdapter = DeviceAdapter(list)
            recyclerList.apply {
                setHasFixedSize(true)
                layoutManager = LinearLayoutManager(requireContext())
                itemAnimator = DefaultItemAnimator()
                adapter = deviceAdapter
            }
            deviceAdapter?.setListener(this@AccountManagerFragment)
            refreshLayout.setOnRefreshListener(this@AccountManagerFragment)
            // Runs after the listeners are set, so actions started by the deep link find the
            // screen already wired.
            handleIncomingIntent(requireActivity().intent)
        }
        binding?.nameText?.let { textView ->
            TextViewCompat.i(textView, 1)
            // Auto-sizes the text between 1sp and 16sp in 1sp steps, so long values shrink to fit
            // instead of overflowing.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                textView,
                /* autoSizeMinTextSize = */ 1,
                /* autoSizeMaxTextSize = */ 16,
                /* autoSizeStepGranularity = */ 1,
                /* unit = */ TypedValue.COMPLEX_UNIT_SP
            )
        }

    }


    /**
     * isShowLoading wraps the request in the loading dialog, and isShowRefreshing drives the swipe
     * spinner. isRefreshFromRemote and isSilent are passed straight to the use case.
     * isRefreshFromRemote also decides whether a failure reaches handleError.
     */
    private data class FetchDeviceListOptions(
        val isShowLoading: Boolean,
        val isShowRefreshing: Boolean,
        val isRefreshFromRemote: Boolean,
        val isSilent: Boolean
    )

    /**
     * Builds one Rx request from the options, attaches the spinner and fallback side effects, and
     * sends success results to applyDeviceData. The subscription is kept in the base class's
     * disposables().
     */
    private fun fetchAccountData(options: FetchDeviceListOptions) {
        val disposable: Disposable = App.get().deviceUseCase().execute(
            DeviceUseCase.RequestValues(
                options.isRefreshFromRemote,
                options.isSilent
            )
        ).let { if (options.isShowLoading) it.compose(LoadingDialogManager.loadingTransformer()) else it }
            .doOnSubscribe { t: Disposable? ->
                if (options.isShowRefreshing) {
                    val refreshLayout = binding?.refreshLayout
                    // If the user already pulled to refresh, the spinner is already showing and is
                    // left as is.
                    if (refreshLayout != null && refreshLayout.isRefreshing) return@doOnSubscribe
                    binding?.refreshLayout?.isRefreshing = true
                }
            }
            .doOnNext {
                if (options.isShowRefreshing) {
                    val refreshLayout = binding?.refreshLayout
                    if (refreshLayout != null && refreshLayout.isRefreshing) binding?.refreshLayout?.isRefreshing =
                        false
                }
            }
            .doOnError {
                if (options.isShowRefreshing) {
                    val refreshLayout = binding?.refreshLayout
                    if (refreshLayout != null && refreshLayout.isRefreshing) binding?.refreshLayout?.isRefreshing =
                        false
                }
            }
            .doOnError { t: Throwable? ->
                if (deviceList != null && deviceList!!.isNotEmpty()) return@doOnError
                // On failure an existing list is kept. Only an empty or unset list is replaced by
                // the single placeholder device from buildDefaultDeviceData(null).
                updateDeviceList(buildDefaultDeviceData(null))
            }
            .subscribe(
                Consumer { response: DeviceUseCase.ResponseValues ->
                    applyDeviceData(response.deviceData)
                },
                Consumer { t: Throwable ->
                    if (!options.isRefreshFromRemote) return@Consumer
                    // The retry passed to handleError repeats the request as a remote, silent
                    // fetch with the spinner instead of the loading dialog.
                    handleError(
                        t, true
                    ) {
                        fetchAccountData(
                            FetchDeviceListOptions(
                                isShowLoading = false,
                                isShowRefreshing = true,
                                isRefreshFromRemote = true,
                                isSilent = true
                            )
                        )
                    }
                })
        disposables().apply { disposable.addTo(this) }
    }

    /**
     * Asks the user-device use case to unbind deviceId from account name. The response carries the
     * updated device data, which is applied like a normal fetch. The retry repeats the same
     * removal.
     */
    private fun removeDeviceRequest(name: String, deviceId: String?) {
        val disposable = App.get().userDeviceUseCase()
            .execute(UserDeviceUseCase.RequestValues(name, deviceId))
            .compose(LoadingDialogManager.loadingTransformer())
            .subscribe(
                Consumer { response: UserDeviceUseCase.ResponseValues ->
                    applyDeviceData(
                        response.deviceData
                    )
                },
                Consumer { t: Throwable ->
                    handleError(
                        t, true
                    ) { removeDeviceRequest(name, deviceId) }
                })
        disposables().apply { disposable.addTo(this) }
    }


    /**
     * Returns the input unchanged when it already has a non-empty device list. Otherwise it keeps
     * any account fields, turns a missing end date into 0 and adds one device built from the
     * application's gid. Example: null input gives null name, pass and level, end date 0 and one
     * placeholder device.
     */
    private fun buildDefaultDeviceData(deviceData: DeviceData?): DeviceData {
        if (deviceData != null && deviceData.data != null && !deviceData.data!!.deviceList.isNullOrEmpty()) return deviceData
        return DeviceData(
            data = DataInfo(
                deviceData?.data?.accountName,
                deviceData?.data?.accountPass,
                deviceData?.data?.accountLevel,
                deviceData?.data?.accountEndDate ?: 0L,
                mutableListOf(
                    DeviceItem(
                        LetsApplication.instance().gid.toString(),
                        getString(R.string.p2),
                        "android", true
                    )
                )
            )
        );
    }

    /**
     * Makes a local, non-silent request only to read accountPass. On success it swaps the icon and
     * shows the password in nameText; failures go to handleError with an empty retry.
     */
    private fun fetchAccountPassword() {
        val disposable: Disposable = App.get().deviceUseCase().execute(
            DeviceUseCase.RequestValues(
                /* accountRefresh = */
                false,
                /* silent = */
                false
            )
        )
            .subscribe(
                Consumer { response: DeviceUseCase.ResponseValues ->

                    binding?.apply {
                        imPwShowHideIcon.setImageDrawable(
                            ContextCompat.getDrawable(
                                requireContext(),
                                R.drawable.k1
                            )
                        )
                        response.deviceData?.data?.accountPass?.let { nameText.text = it;  }
                    }
                },
                Consumer { t: Throwable ->
                    handleError(
                        t,
                        true
                    ) {}
                })
        disposables().apply { disposable.addTo(this) }
    }

    private fun openHelpLink() {
        if (!isAdded) return

        // A missing preference becomes an empty replacement, which removes the matched text from
        // the URL.
        val externalLink =
            LetsApplication.preferences().getString("external_link", "")
        var rawUrl = getString(R.string.j6)
        // Case-insensitive, so every matching occurrence in the template URL is replaced.
        val url = rawUrl.replace("intercom.help", externalLink ?: "", ignoreCase = true)
        openExternalLink(url, requireContext())
    }

    /**
     * Opens [url]; support-chat links (letsvpn2://cs) go to the in-app chat instead of a browser.
     */
    private fun openExternalLink(url: String, context: Context) {
        val uri = Uri.parse(url)
        val scheme = uri.scheme
        if (scheme != null && scheme.equals("letsvpn2", ignoreCase = true)) {
            val host = uri.host
            if (host != null && host.equals("cs", ignoreCase = true)) {
                SupportChat.openWithMessage(uri.getQueryParameter("message"))
                return
            }
        }
        // Any URI that is not the support-chat form goes to ACTION_VIEW through
        // startActivitySafely.
        startActivitySafely(context, Intent(Intent.ACTION_VIEW, uri))
    }

    /**
     * Does nothing when no activity can handle the intent, and swallows any exception thrown while
     * starting it.
     */
    private fun startActivitySafely(context: Context, intent: Intent) {
        if (intent.resolveActivity(context.packageManager) != null) {
            try {
                context.startActivity(intent)
            } catch (ignored: Exception) {
            }
        }
    }

    private fun openPurchasePage() {
        val context = requireContext()
        val intent = Intent(context, PurchaseActivity::class.java)
        intent.putExtra("purchase-open-from", "Account Manager")
        startActivitySafely(context, intent)
    }


    /**
     * A bindable device shows the help dialog only when an activity is attached and the
     * "CurrentReviewState" preference is false; while it is true the click does nothing. Any other
     * device gets the informational dialog, whose button only logs.
     */
    override fun onDeviceClick(position: Int, deviceInfo: DeviceItem) {
        if (deviceInfo.canBindDevice()) {
            val context = getActivity()
            if (context != null) if (!LetsApplication.preferences()
                    .getBoolean("CurrentReviewState")
            ) {
                AppDialogs.logAppDialogEvent("user-device-available", "show")
                val title = context.getString(R.string.Y)
                val subtitle = context.getString(R.string.X)
                val okButtonText = context.getString(R.string.o0)
                val closeButtonText = context.getString(R.string.h0)
                val cancelable = false
                AppDialogs.showDialog(
                    title, subtitle, okButtonText, cancelable,
                    {
                        AppDialogs.logAppDialogEvent("user-device-available", "main")
                        // The dialog's main button leads to the help link built by openHelpLink.
                        openHelpLink()
                    },
                    cancelText = closeButtonText, cancelHighlighted = cancelable,
                    onCancel = { AppDialogs.logAppDialogEvent("user-device-available", "close") }
                )
                return
            }
            return
        }
        val context = getActivity()
        if (context != null) {
            AppDialogs.logAppDialogEvent("user-device-more", "show")
            val title = context.getString(R.string.k2)
            val subtitle = context.getString(R.string.j2)
            val okButtonText = context.getString(R.string.n0)
            val closeButtonText: String? = null
            val cancelable = false
            AppDialogs.showDialog(
                title, subtitle, okButtonText, cancelable,
                { AppDialogs.logAppDialogEvent("user-device-more", "close") },
                cancelText = closeButtonText, cancelHighlighted = cancelable,
                onCancel = {}
            )
        }
    }

    /**
     * Clears the shared list and sorts the incoming devices. It counts only the valid ones into
     * bindNum, but adds all of them to the list. Example: 3 devices with 1 invalid gives bindNum 2
     * and 3 rows. With no data the list stays cleared.
     */
    private fun updateDeviceList(deviceData: DeviceData) {
        deviceList?.takeIf { it.isNotEmpty() }?.clear()
        val dataInfo = deviceData.data
        if (dataInfo != null) {
            dataInfo.sortDeviceList()
            bindNum = 1
            val deviceItemArrayList = dataInfo.deviceList
            if (deviceItemArrayList != null) {
                val deviceList = ArrayList<DeviceItem>()
                for (device in deviceItemArrayList) {
                    if (device.deviceIsValid()) deviceList.add(device)
                }
                val list = deviceList.toList()
                bindNum = list.size
            }
            if (dataInfo.deviceList != null) this.deviceList?.addAll(dataInfo.deviceList!!)
        }
        deviceAdapter?.notifyDataSetChanged()
    }

    /**
     * Gives the name, level and time views the same filled-in data as the device list, so a
     * response without devices still shows the placeholder row.
     */
    private fun applyDeviceData(deviceData: DeviceData?) {
        val safeDeviceData = buildDefaultDeviceData(deviceData)

        safeDeviceData.data?.accountLevel?.let { applyAccountLevelLabel(it) }
        val expiredDay = safeDeviceData.getRemainingTime()
        showRemainingTime(expiredDay)
        safeDeviceData.data?.accountName?.let {
            binding?.countText?.text = it
        }
        updateDeviceList(safeDeviceData)
    }

    /**
     * Matching ignores case, so "Platinum" maps to y6. Null or any unknown level falls back to x6.
     */
    private fun applyAccountLevelLabel(accountLevel: String?) {
        val levelId = when (accountLevel?.lowercase(Locale.getDefault())) {
            "standard" -> R.string.z6
            "platinum" -> R.string.y6
            else -> R.string.x6
        }
        binding?.run {
            binding?.profileView?.let {
                AccountViewHelper().bindProfile(
                    it,
                    true,
                    accountLevel
                )
            }
            binding?.statusText?.text = requireContext().getString(levelId)
        }
    }


    /**
     * A positive value is formatted into a value and unit pair joined by a space. Zero or a
     * negative value shows "0" followed by the C5 string.
     */
    private fun showRemainingTime(remainingTime: Long) {
        binding?.run {
            bioText?.text = if (remainingTime > 0) {
                val result = ViewUtils.formatRemainingTime(remainingTime)
                "${result.first} ${result.second}"
            } else {
                "0 ${resources.getString(R.string.C5)}"
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Registering with the fragment as lifecycle owner ties the callback to this fragment, so
        // back presses close the page only while it is alive.
        requireActivity().onBackPressedDispatcher.addCallback(this) {
            this@AccountManagerFragment.handleBackPress()
        }
    }

    private fun handleBackPress() {
        closePage()
    }


    /**
     * The H0 view toggles nameText between the o2 string and the fetched password. K0 first puts
     * the o2 string back, then opens settings with the current name and bindNum.
     */
    override fun onClick(view: View?) {
        val viewId = view?.id
        if (viewId == R.id.H0) {
            // The comparison against o2 decides the direction of the toggle: if the o2 string is
            // showing, the password is fetched; otherwise the o2 string is restored.
            if (binding?.nameText?.text == requireContext().getString(R.string.o2)) {
                fetchAccountPassword()
                return
            }
            binding?.apply {
                imPwShowHideIcon.setImageDrawable(
                    ContextCompat.getDrawable(requireContext(), R.drawable.j1)
                )
                nameText.setText(requireContext().getString(R.string.o2))
            }
        } else if (viewId == R.id.m2 || viewId == R.id.n2) {
            openPurchasePage()
        } else if (viewId == R.id.K0) {
            if (binding?.nameText?.text != requireContext().getString(R.string.o2)) {
                binding?.apply {
                    imPwShowHideIcon.setImageDrawable(
                        ContextCompat.getDrawable(requireContext(), R.drawable.j1)
                    )
                    nameText.setText(requireContext().getString(R.string.o2))
                }
            }
            val context = requireContext()
            val intent = Intent(context, AccountSettingActivity::class.java)
            binding?.countText?.text?.toString()?.let { intent.putExtra("Account-Name", it) }
            intent.putExtra("Bind-Num", bindNum)
            startActivitySafely(context, intent);
        }

    }

    /**
     * Pull-to-refresh is ignored until the name view exists. Otherwise it runs a non-silent remote
     * fetch that turns the spinner off when done.
     */
    override fun onRefresh() {
        val countText = binding?.countText
        if (countText == null || countText.text == null) return
        fetchAccountData(
            FetchDeviceListOptions(
                isShowLoading = false,
                isShowRefreshing = true,
                isRefreshFromRemote = true,
                isSilent = false
            )
        )
    }

    override fun onResume() {
        super.onResume()
        // Clears the pause flag of the shared notification manager each time the screen comes
        // back.
        if (ApiNotificationManager.getInstance().isPaused) ApiNotificationManager.getInstance()
            .isPaused = false
        // Puts the device list back at the first row on every resume.
        binding?.apply { recyclerList?.scrollToPosition(0) }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = ProfileFeedBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onStart() {
        super.onStart()
        // doOnNext updates the remaining time and the level label before the subscriber decides
        // between the login redirect and a refresh. Errors are dropped by the empty handler.
        val disposable = AccountViewHelper().observeAccount()
            .doOnNext { account ->
                showRemainingTime(account.account.remainingTime)
                applyAccountLevelLabel(account.account.userLevel)
            }
            .subscribe(
                { account ->
                    val accountName = account.account.name
                    // A name that does not count as logged in sends the user to PreLoginActivity
                    // and finishes the host, so no fetch runs.
                    if (!AccountViewHelper().isLoggedIn(accountName)) {
                        val context = requireContext()
                        startActivitySafely(context, Intent(context, PreLoginActivity::class.java));
                        requireActivity().finish()
                        return@subscribe
                    }
                    fetchAccountData(
                        FetchDeviceListOptions(
                            isShowLoading = false,
                            isShowRefreshing = true,
                            isRefreshFromRemote = true,
                            isSilent = true
                        )
                    )
                },
                {}
            )
        disposables().apply { disposable.addTo(this) }
    }

    /**
     * A clipboard failure is ignored and the copy event is still logged. The toast appears only
     * while an activity is attached.
     */
    override fun onCopyClick(currentPosition: Int, deviceInfo: DeviceItem) {
        try {
            val clipboard =
                requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // The ID is copied as the string form of deviceGid, so a null ID becomes "null".
            val clip = ClipData.newPlainText("Copy ID", deviceInfo.deviceGid.toString())
            clipboard.setPrimaryClip(clip)
        } catch (ignored: Throwable) {
        }

        AppDialogs.logAppDialogEvent("success-user-copy", "show")

        val ctx = activity ?: return

        try {
            showToast(ctx.getString(R.string.K2))
        } catch (ignored: Throwable) {
        }
    }

    /**
     * Stops early with no activity, an empty device ID, or a click that ViewUtils reports as too
     * fast, so no duplicate removal dialog opens.
     */
    override fun onRemoveClick(currentPosition: Int, deviceInfo: DeviceItem) {
        val context = getActivity()
        if (context == null || deviceInfo.deviceGid.isNullOrEmpty() || ViewUtils.isFastClick()) return
        AppDialogs.logAppDialogEvent("user-remove-device", "show")
        val subtitle = context.getString(R.string.B1)
        val message = context.getString(R.string.A1)
        val okButtonText = context.getString(R.string.c0)
        val closeButtonText = context.getString(R.string.t0)
        val cancelable = false
        // The positive callback only logs. The removal request runs from onCancel, the button
        // labelled with the t0 string, using the account name currently shown.
        AppDialogs.showDialog(
            subtitle, message, okButtonText, cancelable,
            { AppDialogs.logAppDialogEvent("user-remove-device", "close") },
            cancelText = closeButtonText, cancelHighlighted = cancelable,
            onCancel = {
                AppDialogs.logAppDialogEvent("user-remove-device", "main")
                removeDeviceRequest(
                    binding?.countText?.text.toString(),
                    deviceInfo.deviceGid
                )
            }
        )
    }
}
