/*
 * Shows the signed-in account's device list, account level, remaining time and password, and lets
 * the user remove devices, open account settings, buy a plan or get help. initView wires the
 * toolbar, the click handlers and a two-column grid whose adapter shares the deviceList instance.
 * It then starts a refresh that shows a loading dialog and handles any deep-link URI on the
 * launching Intent. Device data arrives as observables from use cases in AppContainer, each tied
 * to autoDisposable, and success handlers pass through updateDeviceInfo and updateDeviceList.
 * Every view access goes through the nullable binding, because responses can arrive after
 * onDestroyView has cleared it.
 */
package app.device.ui

import analytics2.AnalyticsTracker
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import choi.ccb.com.topsnackbarlibrary.TopSnackbar
import app.ui.binding.FeedBinding
import app.di.AppContainer
import app.pages.BasePageFragment
import app.pages.addTo
import app.jaltabex.LoadingDialogManager
import app.state.GlobalState
import app.usecase.DeviceLoginUseCase
import app.usecase.DevicesInfoUseCase
import app.usecase.QrImageLoadUseCase
import app.dialog.AppDialogs
import app.util.FragmentHelper
import app.util.NotificationDialogs
import app.util.UiHelper
import world.letsgo.booster.android.R
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.data.bean.DeviceInfo
import world.letsgo.booster.android.data.bean.DevicesInfo
import world.letsgo.booster.android.data.bean.deviceIsValid
import world.letsgo.booster.android.exception.BaseException
import world.letsgo.booster.android.pages.account.UserLoginActivity
import world.letsgo.booster.android.pages.base.BaseSwipeBackActivity
import world.letsgo.booster.android.pages.accountmanager.setting.AccountSettingActivity
import world.letsgo.booster.android.pages.purchase.PurchaseActivity

class DeviceManagerFragment : BasePageFragment(), View.OnClickListener, DeviceListAdapter.OnDeviceClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Set in onCreateView and cleared in onDestroyView, so the fragment never holds views past
     * their lifecycle; callbacks must read it with null checks.
     */
    private var binding: FeedBinding? = null
    /**
     * Filled from the "AccountName" extra and later from a non-empty name in a response; while it
     * is null or empty, neither initView nor onRefresh loads devices.
     */
    private var accountName: String? = null
    /**
     * The same list object is handed to DeviceListAdapter, so updateDeviceList mutates it in place
     * rather than replacing it, and the adapter sees the change after notifyDataSetChanged.
     */
    private var deviceList: MutableList<DeviceInfo>? = null
    private var deviceAdapter: DeviceListAdapter? = null
    /**
     * Count from the last device response, read when a device dialog is built and again when
     * removal is confirmed; a value of 1 or less sends removal through the log-out dialog.
     */
    private var deviceCount: Int = 0

    /**
     * Returns null while either the device dialog or the log-out dialog is added, so the screen is
     * not tagged "account" under an open dialog; those dialogs' listeners set the screen back to
     * "account" when they close.
     */
    override fun getLogTag(): String? = if (activity?.supportFragmentManager?.findFragmentByTag("BindDeviceInfoDialogFragment")?.isAdded == true) {
            null
        } else if (activity?.supportFragmentManager?.findFragmentByTag("LogOutDialogFragment")?.isAdded == true) {
            null
        } else {
            "account"
        }

    /**
     * Null once the view is destroyed, since it reads through the cleared binding.
     */
    override fun getContentView(): View? = this.binding?.container

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstance: Bundle?): View? {
        this.binding = FeedBinding.inflate(inflater, parent, false)
        return this.binding?.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding here makes every later callback's binding?. access a no-op instead
        // of touching detached views.
        this.binding = null
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        val binding = this.binding
        // Without a binding no view exists to wire, so the whole setup is skipped.
        if (binding == null) {
            return
        }
        val activity = requireActivity() as BaseSwipeBackActivity
        activity.setSupportActionBar(binding.toolbar)
        val supportActionBar = activity.supportActionBar

        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true)
            supportActionBar.setElevation(UiHelper.dpToPx(this.requireContext(), 4.0f))
        }

        binding.toolbar.setNavigationOnClickListener { requireActivity().finish() }
        binding.imageTwo.setOnClickListener(this)
        binding.imageThree.setOnClickListener(this)
        binding.panelOne.setOnClickListener(this)
        binding.panelTwo.setOnClickListener(this)
        binding.cardView.setOnClickListener(this)

        // The level extra is shown right away, so the header has a badge before any network
        // response; a missing extra leaves the header unchanged.
        val intent = requireActivity().intent
        if (intent != null) {
            this.accountName = intent.getStringExtra("AccountName")
            val level = intent.getStringExtra("AccountLevel")
            if (level != null) {
                this.showAccountLevel(level)
            }
        }

        if (!this.accountName.isNullOrEmpty()) {
            binding.footerText.text = this.accountName
        }

        UiHelper.setRippleBackground(binding.imageTwo)
        // This single ArrayList becomes both the field and the adapter's backing data, which is
        // what lets updateDeviceList refresh the grid by clearing and refilling it.
        val deviceList = ArrayList<DeviceInfo>()
        this.deviceList = deviceList
        this.deviceAdapter = DeviceListAdapter(deviceList)

        val spacingItemDecoration = GridDividerDecoration(requireContext())
        val recyclerView = binding.recyclerView

        recyclerView.setHasFixedSize(true)
        recyclerView.setItemAnimator(DefaultItemAnimator())
        recyclerView.addItemDecoration(spacingItemDecoration)
        recyclerView.setLayoutManager(GridLayoutManager(this.requireContext(), 2))
        recyclerView.setAdapter(this.deviceAdapter)
        this.deviceAdapter?.setOnDeviceClickListener(this)

        binding.refreshLayout.setOnRefreshListener(this)

        // The first load passes isSms true, so the loading dialog covers it, and forceRefresh
        // false, so on success it chains a forced reload (see refreshDeviceListFor).
        if (!this.accountName.isNullOrEmpty()) {
            this.refreshDeviceListFor(true, false, false)
        }

        val globalState = GlobalState
        val companion = LetsApplication.Companion

        // Consumes a one-shot flag: resetting it to false means the snackbar shows only once, and
        // marking "user_login_success" true lets the check in handleIntent further down pass.
        if (globalState.mediaGranted) {
            companion.store.encode("remove_current_device", false)
            globalState.mediaGranted = false
            companion.store.encode("user_login_success", true)

            val binding = this.binding
            val container = if (binding != null) binding.container else null
            if (container != null) {
                TopSnackbar.make(
                        container,
                        requireContext().getString(R.string.o5),
                        3000
                ).show()
            }
        }

        // Same one-shot pattern as above, but shows the register dialog; it must run before
        // handleIntent, which finishes the screen when "user_login_success" is still false.
        if (globalState.storageGranted) {
            companion.store.encode("remove_current_device", false)
            this.showRegisterDialog()
            globalState.storageGranted = false
            companion.store.encode("user_login_success", true)
        }

        binding.cardView.setVisibility(View.VISIBLE)
        // Handles the launching Intent last, after the flags above may have marked the login as
        // successful.
        this.handleIntent(requireActivity().intent)

        val binding2 = this.binding
        if (binding2 != null) {
            binding2.titleText?.apply {
                TextViewCompat.setAutoSizeTextTypeWithDefaults(
                        this,
                        TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM
                )
                // Uniform auto-size from 1sp to 16sp in 1sp steps shrinks the title, such as a
                // long password, to fit its bounds.
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, 1, 16, 1, TypedValue.COMPLEX_UNIT_SP)
            }
        }
    }

    override fun onStart() {
        super.onStart()

        // Runs on every start, so the level badge and remaining time are refreshed each time the
        // screen returns to the foreground.
        val accountService = AppContainer.Companion.instance.notificationService
        val observable = accountService.execute(QrImageLoadUseCase.QrRequestValues(false))

        val sub = observable
                .subscribe(
                        { response ->
                            this.showAccountLevel(response.userInfo.userLevel ?: "expired")
                            this.showRemainingTime(response.userInfo.remainingTime)
                        },

                        {}
                )

        sub.addTo(autoDisposable)
    }

    private fun showRegisterDialog() {
        // The button labelled by R.string.Z opens the help link, and the one labelled by
        // R.string.R only closes the dialog.
        AppDialogs.showConfirmDialog(
                requireContext().getString(R.string.N1),
                requireContext().getString(R.string.f1),
                requireContext().getString(R.string.Z),
                false,
                { this.openHelpLink() },
                requireContext().getString(R.string.R),
                false,
                {},
        )
    }

    private fun handleIntent(intent: Intent?) {
        // A missing login marker sends the user to UserLoginActivity and finishes this activity,
        // so no URI on the Intent is processed.
        if (!LetsApplication.Companion.store.decodeBool("user_login_success", false)) {
            val context = requireContext()
            startActivitySafely(context, Intent(context, UserLoginActivity::class.java))
            requireActivity().finish()

            return
        }

        if (intent != null) {
            val uri = intent.data
            if (uri != null) {
                // Only a URI accepted by handleLoginUri is processed further; otherwise its data
                // is left on the Intent.
                if ((this.activity as BaseSwipeBackActivity).handleLoginUri(uri)) {
                    val jump = uri.getQueryParameter("jump")
                    val upgrade = uri.getBooleanQueryParameter("upgrade", false)
                    if (upgrade) {
                        (requireActivity() as BaseSwipeBackActivity).checkUpdate()
                    }

                    if (uri.getBooleanQueryParameter("open", false)) {
                        NotificationDialogs.showNotificationDialog(requireContext(), false)
                    }

                    // The match ignores case, so http, https and letsvpn2 targets pass and any other
                    // scheme is dropped.
                    if (!TextUtils.isEmpty(jump) && jump != null && (jump.startsWith("http", true) || jump.startsWith("letsvpn2:", true))) {
                        openDeepLink(this.requireContext(),
                                Uri.parse(jump)
                        )
                    }

                    // Clearing the data means a later call with the same Intent object finds no
                    // URI and does nothing.
                    intent.setData(null)
                }
            }
        }
    }

    /**
     * Intents arriving while the screen is open go through the same login and URI checks as the
     * launching one.
     */
    override fun onNewIntent(intent: Intent?) {
        this.handleIntent(intent)
    }

    override fun onRefresh() {
        // Pull-to-refresh forces a reload and drives the spinner itself (isLoadMore true), with no
        // loading dialog.
        if (!this.accountName.isNullOrEmpty()) {
            this.refreshDeviceListFor(false, true, true)
        }
    }

    override fun onClick(view: View?) {
        val id = view?.id
        // Acts as a toggle: if the title does not show the R.string.W1 text, it switches back to
        // that text and drawable u0; if it already does, fetchPassword replaces the title with the
        // password.
        if (id == R.id.m0) {
            val binding = this.binding
            val titleText = if (binding != null) binding.titleText else null
            if (titleText?.text != requireContext().getString(R.string.W1)) {
                binding?.imageTwo?.setImageDrawable(ContextCompat.getDrawable(this.requireContext(), R.drawable.u0))

                this.binding?.titleText?.setText(requireContext().getString(R.string.W1))
            } else {
                this.fetchPassword()
            }
        } else if (id == R.id.o0) {
            val binding = this.binding
            val titleText = if (binding != null) binding.titleText else null
            // Puts the title back to the R.string.W1 state before leaving, so a shown password is
            // not left on screen.
            if (titleText?.text != requireContext().getString(R.string.W1)) {
                binding?.imageTwo?.setImageDrawable(ContextCompat.getDrawable(this.requireContext(), R.drawable.u0))

                this.binding?.titleText?.setText(requireContext().getString(R.string.W1))
            }

            val context = this.requireContext()
            // The account settings page (change password, log out, delete the account) is the
            // second version's; this entry joins it to the device manager the program builds.
            startActivitySafely(context, Intent(context, AccountSettingActivity::class.java)
                .putExtra("Account-Name", accountName).putExtra("Bind-Num", deviceList?.size ?: 0))
        } else if (id == R.id.N1 || id == R.id.O1) {
            // Both ids lead to the same purchase screen.
            this.openPurchase()
        } else if (id == R.id.B3) {
            this.openHelpLink()
        }
    }

    override fun onDeviceClick(state: Int, device: DeviceInfo) {
        // The current device gets a dialog with once false and the R.string.X1 label as its name;
        // other valid devices get once true and their own name.
        if (device.isCurrentDevice) {
            this.showDeviceActionDialog(
                    false,
                    requireContext().getString(R.string.X1),
                    device.gid,
                    device.system
            )
        } else if (!device.deviceIsValid()) {
            // An invalid device opens AddMoreDeviceDialog, with newInstance(true) for state 1 and
            // false for any other state, as a non-cancelable dialog.
            if (state == 1) {
                // When the store holds a "CurrentReviewState" key, a state-1 tap on an invalid
                // device does nothing.
                val bindAccountInDeclaration = LetsApplication.Companion.store.containsKey("CurrentReviewState")
                if (bindAccountInDeclaration) {
                    return
                }

                val dialog = AddMoreDeviceDialog().newInstance(true)
                dialog.isCancelable = false

                FragmentHelper.addFragment(
                        this.requireActivity(),
                        dialog,
                        "DeviceMsgEmptyDialogFragment"
                )
            } else {
                val dialog = AddMoreDeviceDialog().newInstance(false)
                dialog.isCancelable = false

                FragmentHelper.addFragment(
                        this.requireActivity(),
                        dialog,
                        "DeviceMsgEmptyDialogFragment"
                )
            }
        } else {
            this.showDeviceActionDialog(
                    true,
                    device.deviceName,
                    device.gid,
                    device.system
            )
        }
    }

    private fun showDeviceActionDialog(once: Boolean, deviceName: String?, userId: String?, deviceType: String?) {
        // deviceCount is copied into DeviceInformation when the dialog is built, while the confirm
        // handler below reads the field again when the user confirms.
        val dialog = DeviceInfoDialog().newInstance(
                DeviceInfoDialog.DeviceInformation(
                        once,
                        deviceName,
                        userId,
                        deviceType,
                        deviceCount
                )
        )

        dialog.setListener(object : DeviceInfoDialog.DeviceActionListener {
            override fun onConfirm(isRemoveDevice: Boolean, userId: String) {
                if (isRemoveDevice) {
                    // With one device or none, removal needs the log-out dialog; with more, the
                    // request is refused with a three-second snackbar and nothing is removed.
                    if (deviceCount <= 1) {
                        val logOutDialogFragment = LogOutDialogFragment().create(userId)
                        logOutDialogFragment.setLogOutListener(object : LogOutDialogFragment.LogOutListener {
                            override fun onLogOutConfirmed(str: String?) {
                                // An empty or null value from the log-out dialog sends no request.
                                if (!str.isNullOrEmpty()) {
                                    // Marks the removal before the request so the stored flag is
                                    // already set when removeDevice finishes the activity.
                                    LetsApplication.Companion.store.encode("remove_current_device", true)

                                    this@DeviceManagerFragment.removeDevice(
                                            true,
                                            binding?.footerText?.text.toString(),
                                            str
                                    )
                                }
                            }

                            override fun onLogOutCancelled() {
                                AnalyticsTracker.setCurrentScreen("account")
                            }
                        })

                        logOutDialogFragment.isCancelable = false

                        FragmentHelper.addFragment(
                                this@DeviceManagerFragment.requireActivity(),
                                logOutDialogFragment,
                                "LogOutDialogFragment"
                        )
                    } else {
                        val binding = this@DeviceManagerFragment.binding
                        val snackbarView = if (binding != null) binding.container else null
                        if (snackbarView != null) {
                            TopSnackbar.make(
                                    snackbarView,
                                    requireContext().getString(R.string.a5),
                                    3000
                            ).show()
                        }
                        AnalyticsTracker.setCurrentScreen("account")
                    }
                } else {
                    // A confirm that is not a removal still calls removeDevice, with tips false,
                    // so success shows a snackbar instead of closing the screen.
                    this@DeviceManagerFragment.removeDevice(
                            false,
                            binding?.footerText?.text.toString(),
                            userId
                    )
                    AnalyticsTracker.setCurrentScreen("account")
                }
            }

            override fun onCancel() {
                AnalyticsTracker.setCurrentScreen("account")
            }
        })

        // Non-cancelable, so the dialog closes only through onConfirm or onCancel, which restore
        // the "account" screen tag.
        dialog.isCancelable = false

        FragmentHelper.addFragment(
                this.requireActivity(),
                dialog,
                "BindDeviceInfoDialogFragment"
        )
    }

    /**
     * Loads device info without forcing a reload, behind the loading dialog, and shows its
     * password field in the title with drawable v0; errors go to onError with an empty retry.
     */
    private fun fetchPassword() {
        val paymentService = AppContainer.Companion.instance.paymentService
        val observable = paymentService.execute(DevicesInfoUseCase.RequestValues(false))

        val subscription = observable
                .compose(LoadingDialogManager.loadingTransformer())
                .subscribe(
                        { response ->
                            val binding = binding
                            if (binding != null) {
                                binding.imageTwo.setImageDrawable(ContextCompat.getDrawable(this.requireContext(), R.drawable.v0))
                                binding.titleText.setText(response.devicesInfo.password)
                            }
                        },

                        { throwable ->
                            this.onError(throwable, true) {}
                        }
                )

        subscription.addTo(autoDisposable)
    }

    /**
     * isSms wraps the request in the loading dialog; isLoadMore makes it drive the pull-to-refresh
     * spinner; forceRefresh is passed to the use case. Example: initView calls (true, false,
     * false), so success chains (false, false, true) and failure chains (false, true, true).
     */
    private fun refreshDeviceListFor(isSms: Boolean, isLoadMore: Boolean, forceRefresh: Boolean) {
        val paymentService = AppContainer.Companion.instance.paymentService
        var observable = paymentService.execute(DevicesInfoUseCase.RequestValues(forceRefresh))
        if (isSms) {
            observable = observable.compose(LoadingDialogManager.loadingTransformer())
        }

        val subscription = observable
                .doOnSubscribe { if (isLoadMore && binding?.refreshLayout?.isRefreshing != true) binding?.refreshLayout?.setRefreshing(true) }
                .doOnNext { if (isLoadMore && binding?.refreshLayout?.isRefreshing == true) binding?.refreshLayout?.setRefreshing(false) }
                .doOnError { if (isLoadMore && binding?.refreshLayout?.isRefreshing == true) binding?.refreshLayout?.setRefreshing(false) }
                .subscribe(
                        { response ->
                            val deviceList = response.devicesInfo.deviceList
                            // A null or empty list changes nothing, so the header and grid keep
                            // their previous data.
                            if (deviceList != null && deviceList.size > 0) {
                                this.updateDeviceInfo(response.devicesInfo)
                                this.updateDeviceList(response.devicesInfo)
                            }

                            // A non-forced load always chains one forced load; the forced one does
                            // not chain again, so there are at most two requests per call.
                            if (!forceRefresh) {
                                this.refreshDeviceListFor(false, false, true)
                            }
                        },

                        { throwable -> if (!forceRefresh) this.refreshDeviceListFor(false, true, true) else { onError(throwable, true) { this.refreshDeviceListFor(false, true, true) } } }
                )

        subscription.addTo(autoDisposable)
    }

    /**
     * tips true means the current account's device is being removed: on success the activity
     * returns RESULT_OK with "RemoveCurrentAccount" and finishes. With tips false it shows a
     * snackbar with R.string.C5 for 2300 ms.
     */
    private fun removeDevice(tips: Boolean, udID: String, vmGid: String) {
        val walletService = AppContainer.Companion.instance.walletService
        val observable = walletService.execute(DeviceLoginUseCase.LoginRequestValues(tips, udID, vmGid))

        val subscription = observable
                .compose(LoadingDialogManager.loadingTransformer())
                .subscribe(

                        { response ->
                            if (tips) {
                                val activity = activity
                                if (activity != null) {
                                    val intent = Intent()
                                    intent.putExtra("RemoveCurrentAccount", true)
                                    activity.setResult(Activity.RESULT_OK, intent)
                                }

                                this.activity?.finish()
                            } else {
                                this.showSnackBar(this.requireContext().getString(R.string.C5), 2300)
                            }

                            // The list and header are updated from the response in both cases,
                            // even after finish has been requested.
                            this.updateDeviceInfo(response.devicesInfo)
                            this.updateDeviceList(response.devicesInfo)
                        },

                        { throwable ->

                            if (!onError(throwable, false) {} && throwable is BaseException) {
                                val exception = throwable
                                // An exception with an empty message and a code other than -12 or
                                // 102 shows nothing.
                                if (!exception.message.isNullOrEmpty() || exception.code == -12 || exception.code == 102) {
                                    when (exception.code) {
                                        -12 -> onError(throwable, true) { this.removeDevice(tips, udID, vmGid) }

                                        // Code 102 shows a confirm dialog using the exception
                                        // message, or R.string.x1 when it is empty; the R.string.Z
                                        // button opens the support link built from R.string.R5.
                                        102 -> AppDialogs.showConfirmDialog(requireContext().getString(R.string.Q1),
                                                exception.message?.takeUnless { it.isEmpty() } ?: requireContext().getString(R.string.x1), requireContext().getString(R.string.Y), false,
                                                {},
                                                requireContext().getString(R.string.Z), false,
                                                {
                                                    val accountExceptionUrl = requireContext().getString(R.string.R5)
                                                    val externalLink = LetsApplication.Companion.store.decodeString("external_link", "")
                                                    // Case-insensitive replace of a fixed host substring
                                                    // with the stored "external_link" value; with no
                                                    // stored value the default "" removes that
                                                    // substring.
                                                    val intentUrl = accountExceptionUrl.replace("intercom.help", externalLink ?: "", true)
                                                    openDeepLink(requireContext(), Uri.parse(intentUrl))
                                                })

                                        else -> showSnackBar(throwable, 2300)
                                    }
                                }
                            }
                        }
                )

        subscription.addTo(autoDisposable)
    }

    private fun openHelpLink() {
        val externalLink = LetsApplication.Companion.store.decodeString("external_link", "")
        // Builds the help URL the same way as the code-102 support link, but from R.string.U5.
        val helpLink = requireContext().getString(R.string.U5).replace("intercom.help", externalLink ?: "", true)

        openDeepLink(this.requireContext(),
                Uri.parse(helpLink)
        )
    }

    private fun openPurchase() {
        val purchaseIntent = Intent(this.requireContext(), PurchaseActivity::class.java)
        // The "FireBaseFrom" extra tells the purchase screen it was opened from the account
        // manager.
        purchaseIntent.putExtra("FireBaseFrom", "Account Manager")
        startActivitySafely(this.requireContext(), purchaseIntent)
    }

    private fun openDeepLink(context: Context, uri: Uri) {
        // letsvpn2 links are ignored while no user id is set
        if (LetsApplication.instance.gid == 0L && uri.scheme?.contains("letsvpn2") == true) {
            return
        }

        // The cs host never opens an activity. It opens customer service with the message
        // parameter instead.
        if (uri.scheme.equals("letsvpn2", true) && uri.host.equals("cs", true)) {
            NotificationDialogs.openCustomerService(context, uri.getQueryParameter("message"))
            return
        }

        // Any other URI is handed to whatever activity can view it, through startActivitySafely.
        startActivitySafely(context, Intent(Intent.ACTION_VIEW, uri))
    }

    private fun startActivitySafely(context: Context, intent: Intent) {
        // When no activity can handle the Intent, nothing launches and no error is shown.
        if (intent.resolveActivity(context.packageManager) != null) {
            try {
                context.startActivity(intent)
            } catch (e: Exception) {
                // Launch failures are ignored
            }
        }
    }

    private fun updateDeviceList(devicesInfo: DevicesInfo) {
        // Does nothing when deviceList is still null, so deviceCount is not updated before
        // initView has run.
        this.deviceList?.apply {
            clear()
            // The count comes from the response's count field, not from the size of the list added
            // below, so the two can differ.
            deviceCount = devicesInfo.deviceCount.toInt()
            val deviceList = devicesInfo.deviceList
            if (deviceList != null) {
                addAll(deviceList)
            }

            // A full notify, since every item is replaced.
            deviceAdapter?.notifyDataSetChanged()
        }
    }

    private fun updateDeviceInfo(devicesInfo: DevicesInfo) {
        // A null level falls back to "expired", as in onStart.
        showAccountLevel(devicesInfo.level ?: "expired")
        showRemainingTime(devicesInfo.remainingTime)

        // An empty name keeps the previous accountName and footer text.
        if (!TextUtils.isEmpty(devicesInfo.name)) {
            this.accountName = devicesInfo.name
            binding?.footerText?.text = devicesInfo.name
        }
    }

    /**
     * Only "standard" and "platinum" get their own drawable and text; any other value, including
     * "expired", gets drawable H, text R.string.i6 and colour i, while both paid levels use colour
     * f.
     */
    private fun showAccountLevel(level: String) {
        binding?.imageOne?.background = when (level) {
            "standard" -> ContextCompat.getDrawable(this.requireContext(), R.drawable.s1)
            "platinum" -> ContextCompat.getDrawable(this.requireContext(), R.drawable.o)
            else -> ContextCompat.getDrawable(this.requireContext(), R.drawable.H)
        }

        val valueText = binding?.valueText
        if (valueText != null) {
            when (level) {
                "standard" -> {
                    valueText.text = requireContext().getString(R.string.k6)
                    valueText.setTextColor(ContextCompat.getColor(requireContext(), R.color.f))
                }
                "platinum" -> {
                    valueText.text = requireContext().getString(R.string.j6)
                    valueText.setTextColor(ContextCompat.getColor(requireContext(), R.color.f))
                }
                else -> {
                    valueText.text = requireContext().getString(R.string.i6)
                    valueText.setTextColor(ContextCompat.getColor(requireContext(), R.color.i))
                }
            }
        }
    }

    /**
     * Positive values are turned into a value and unit by UiHelper.toTimeLeft and shown as
     * "<value> <unit>" in colour f. Zero or negative values show "0 " plus R.string.W4 in colour
     * i.
     */
    private fun showRemainingTime(remainingTime: Long) {
        binding?.subtitleText?.apply {
            text = if (remainingTime > 0L) {
                // toLong drops any fractional part of the first value, so 2.7 would show as 2.
                val timeLeft = UiHelper.toTimeLeft(remainingTime)
                "${timeLeft.first.toLong()} ${timeLeft.second}"
            } else {
                "0" + " " + this@DeviceManagerFragment.resources.getString(R.string.W4)
            }
            setTextColor(
                    ContextCompat.getColor(
                            requireContext(),
                            if (remainingTime > 0L) R.color.f else R.color.i
                    )
            )
        }
    }

}
