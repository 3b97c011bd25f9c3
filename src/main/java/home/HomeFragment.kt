/*
 * initView finds the views, wires each button to its screen, shows the current state from
 * ProxyServiceManager and starts two background fetches whose results are dropped. Between onStart
 * and onStop the fragment listens on the EventBus, so VPN status events repaint the label and
 * button, and a granted storage permission opens the QR save screen. onStart also repaints, since
 * events sent while stopped are missed. Connecting passes three gates in order: an active
 * connection is stopped, an expired account gets the purchase dialog, and otherwise the system VPN
 * consent is asked for when needed before the service starts.
 */
package home

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import app.di.AppContainer
import app.dialog.AppDialogs
import app.pages.BasePageFragment
import app.pages.addTo
import app.usecase.NotifyUseCase
import app.usecase.PlayerInfoUseCase
import app.util.ServiceAliveHelper
import kotlin.jvm.internal.Ref
import message.model.EventType
import message.model.EventMessage
import message.model.MessageVpnStatus
import message.model.PermissionResultEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import proxymanager.ProxyServiceManager
import proxymanager.VpnActionType
import world.letsgo.booster.android.R
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.data.bean.Account
import world.letsgo.booster.android.pages.devicemanager.DeviceManagerActivity
import world.letsgo.booster.android.pages.line.SelectLineActivity
import world.letsgo.booster.android.pages.notify.NotifyActivity
import world.letsgo.booster.android.pages.play2.PlayWebViewActivity
import world.letsgo.booster.android.pages.purchase.PurchaseActivity
import world.letsgo.booster.android.pages.qr.QrLocalSaveActivity
import world.letsgo.booster.android.pages.recommend.RecommendActivity

/**
 * The home screen: the VPN's state as the service reports it, the chosen line, connect and
 * disconnect, and the ways to the other screens. An expired account is offered the plans instead
 * of a connection.
 */
class HomeFragment : BasePageFragment() {
    /**
     * Null until initView finds them; every use goes through ?. so calls made before that do
     * nothing.
     */
    private var stateText: TextView? = null
    private var connectButton: Button? = null
    private var lineButton: Button? = null

    override fun getLogTag(): String = "home"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_home, container, false)

    override fun initView(view: View, savedInstanceState: Bundle?) {
        stateText = view.findViewById(R.id.home_state)
        connectButton = view.findViewById(R.id.home_connect)
        lineButton = view.findViewById(R.id.home_line)
        connectButton?.setOnClickListener { onConnectClicked() }
        lineButton?.setOnClickListener { open(SelectLineActivity::class.java) }
        view.findViewById<View>(R.id.home_account)?.setOnClickListener { open(DeviceManagerActivity::class.java) }
        view.findViewById<View>(R.id.home_purchase)?.setOnClickListener { open(PurchaseActivity::class.java) }
        view.findViewById<View>(R.id.home_notify)?.setOnClickListener { open(NotifyActivity::class.java) }
        view.findViewById<View>(R.id.home_invite)?.setOnClickListener { open(RecommendActivity::class.java) }
        view.findViewById<View>(R.id.home_play)?.setOnClickListener { open(PlayWebViewActivity::class.java) }
        // The QR entry runs MiveVexDialogAction with this fragment; when the permission result
        // comes back granted, onMessageEvent finishes the flow through delegateMiveVexPrompt.
        view.findViewById<View>(R.id.home_qr)?.setOnClickListener { MiveVexDialogAction(this).invoke() }
        // Paints the state once up front; later changes arrive through onVpnStatus.
        showState(ProxyServiceManager.getInstance().buildStatusEvent().state)
        // The play page shows the stored ranking (GET app30/app/ranking) and Notifications the
        // stored notices (GET app30/app/notice): home fetches both for them.
        AppContainer.instance.shopService.execute(PlayerInfoUseCase.RequestValues(true)).subscribe({}, {}).addTo(autoDisposable)
        // Both fetches pass true and ignore their result and any error through empty handlers;
        // addTo ties them to autoDisposable so they end with the fragment.
        AppContainer.instance.reportService.execute(NotifyUseCase.NotifyRequestValues(true)).subscribe({}, {}).addTo(autoDisposable)
    }

    override fun onStart() {
        super.onStart()
        // Registering here and unregistering in onStop limits event delivery to the time the
        // fragment is started.
        EventBus.getDefault().register(this)
        // The line is read again on each start, so a choice made on SelectLineActivity shows on
        // return.
        showLine()
        // Status events posted while stopped were missed, so the state is read again; the let
        // skips this when the views have not been found yet.
        stateText?.let { showState(ProxyServiceManager.getInstance().buildStatusEvent().state) }
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onVpnStatus(status: MessageVpnStatus) {
        // Delivered on the main thread (ThreadMode.MAIN), so the views can be updated directly.
        showState(status.state)
    }

    /** The storage permission that MiveVexDialogAction asked for with this fragment's tag. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(message: EventMessage) {
        // Needs the REQUEST_RW_RESULT type, the tag HomeFragment and a grant; the cast relies on
        // PermissionResultEvent being the class that carries REQUEST_RW_RESULT.
        if (message.messageType === EventType.REQUEST_RW_RESULT
            && (message as PermissionResultEvent).fragmentTag == "HomeFragment" && message.isGranted
        ) {
            delegateMiveVexPrompt()
        }
    }

    /**
     * Deep links letsvpn2://main/?action=... from the notification: disconnect, or the keep-alive
     * guide.
     */
    override fun onNewIntent(intent: Intent?) {
        // A missing intent, missing data, missing action parameter or any other action value does
        // nothing.
        when (intent?.data?.getQueryParameter("action")) {
            "disconnect" -> ProxyServiceManager.getInstance().stopVpnService(VpnActionType.USER_ACTION_STYLE_SCHEME)
            "action_to_service_alive_guide" -> ServiceAliveHelper.showAliveDialog(requireContext(), childFragmentManager)
        }
    }

    /** Shows the anti-lost QR image screen, once the storage permission is there. */
    fun delegateMiveVexPrompt() {
        open(QrLocalSaveActivity::class.java)
    }

    private fun onConnectClicked() {
        val manager = ProxyServiceManager.getInstance()
        // State 2 is connected, as showState labels it, so the same button disconnects and
        // returns.
        if (manager.buildStatusEvent().state == 2) {
            manager.stopVpnService(VpnActionType.USER_ACTION_STYLE_BUTTON)
            return
        }
        // An expired level blocks connecting and offers the plans instead; the confirm action gets
        // the stored user_previous_level3 value (empty when unset) and the time the dialog opened,
        // and the cancel action is NoOpCancelAction.
        if (Account().userCurrentLevel == "expired") {
            val start = Ref.LongRef().apply { element = System.currentTimeMillis() }
            val plan = LetsApplication.store.decodeString("user_previous_level3", "") ?: ""
            AppDialogs.showConfirmDialog(
                getString(R.string.home_expired_title),
                getString(R.string.home_expired_message),
                getString(R.string.home_expired_buy),
                true,
                ExpiredPurchaseAction(plan, this, start),
                getString(R.string.home_expired_later),
                false,
                NoOpCancelAction,
            )
            return
        }
        // VpnService.prepare returns null when the app already holds VPN consent; otherwise it
        // returns the system consent screen, whose answer arrives in onActivityResult.
        val consent = VpnService.prepare(requireContext())
        if (consent != null) {
            startActivityForResult(consent, REQUEST_VPN_CONSENT)
        } else {
            manager.startVpnService(VpnActionType.USER_ACTION_STYLE_BUTTON)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an accepted consent starts the service; a refused or cancelled one leaves it off,
        // and other request codes are ignored.
        if (requestCode == REQUEST_VPN_CONSENT && resultCode == Activity.RESULT_OK) {
            ProxyServiceManager.getInstance().startVpnService(VpnActionType.USER_ACTION_STYLE_BUTTON)
        }
    }

    private fun showState(state: Int) {
        // Maps 1 to starting, 2 to connected and 3 to disconnecting; any other code, 4 included,
        // shows idle.
        val text = when (state) {
            1 -> R.string.home_state_starting
            2 -> R.string.home_state_connected
            3 -> R.string.disconnecting
            else -> R.string.home_state_idle
        }
        stateText?.setText(text)
        // Only state 2 turns the button into disconnect, matching the check in onConnectClicked.
        connectButton?.setText(if (state == 2) R.string.home_disconnect else R.string.home_connect)
    }

    private fun showLine() {
        // The default "00" means no chosen area: "00", empty or null all show the auto label,
        // while any other value, say "JP", is shown as it is.
        val area = LetsApplication.store.decodeString("user_select_line_area", "00")
        val name = if (area.isNullOrEmpty() || area == "00") getString(R.string.home_line_auto) else area
        lineButton?.text = getString(R.string.home_line, name)
    }

    private fun open(page: Class<out Activity>) {
        startActivity(Intent(requireContext(), page))
    }

    private companion object {
        /**
         * Request code that pairs startActivityForResult in onConnectClicked with the check in
         * onActivityResult.
         */
        const val REQUEST_VPN_CONSENT = 0x56
    }
}
