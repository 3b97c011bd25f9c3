/*
 * Lists the payment channels for the plan whose sid arrives in the host activity's intent,
 * reloading plans and channels through levelService. Selecting a channel, by tap or by restoring
 * the last one used, sets selectedChannel and channelPosition, and the action button then starts
 * paying through requestPayment. requestPayment branches on the channel's ucid: a Google Play
 * product query, the Stripe card page, the web redirect, or createOrder then submitPayment.
 * submitPayment pays through Alipay or opens the order page, whose status onResume checks through
 * pendingOrder. paying blocks a second start while a query or order call runs; RxJava 3
 * subscriptions join autoDisposable and RxJava 2 ones rx2Disposables.
 */
package app.checkout

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.di.AppContainer
import app.jaltabex.GooglePayManager
import app.pages.BasePageFragment
import app.pages.addTo
import app.ui.binding.SwipeListBinding
import app.usecase.AlipayPurchase
import app.usecase.HomePurchaseUseCase
import app.usecase.PaymentStatusUseCase
import app.usecase.CardTokenUseCase
import app.usecase.CreateOrderUseCase
import app.usecase.PayPerServiceUseCase
import com.alipay.sdk.app.PayTask
import com.stripe.android.model.Source
import com.stripe.android.model.Token
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.data.bean.ChannelItem
import world.letsgo.booster.android.data.bean.ServiceDetailItem
import world.letsgo.booster.android.data.bean.StripeCard
import world.letsgo.booster.android.pages.base.BaseSwipeBackActivity
import world.letsgo.booster.android.pages.purchase.card.StripeCreditCardInputActivity

/**
 * The pay-channel page: the chosen plan (sid, level) and the channels the server offers for it.
 * Paying runs through the channel's own flow (Google Play, Stripe card, Alipay, an order page
 * for the others, the web redirect); every result is checked with the server, which alone
 * decides whether the order is paid. Written for the build: the tree held only this class's
 * extension functions (PurchaseChannelFragment.kt) and helper classes.
 */
class PurchaseChannelFragment : BasePageFragment(), SwipeRefreshLayout.OnRefreshListener,
    ChannelListAdapter.ChannelClickListener {
    /**
     * Null outside the view's life; views are reached only through it with ?., so a late load
     * result touches nothing.
     */
    var listBinding: SwipeListBinding? = null
    private var adapter: ChannelListAdapter? = null
    /**
     * Replaced on every load; its indexes are the adapter positions that channelPosition and
     * purchaseServicePackage use.
     */
    private var channels: MutableList<ChannelItem> = mutableListOf()

    /** In support mode the purchase dialog's confirm button opens the support chat. */
    var offerSupport = false
    /** The analytics destination of the channel being paid. */
    var destination: String? = null
    /**
     * Set by onChannelSelected; the action button does nothing while it is null.
     */
    var selectedChannel: ChannelItem? = null
    /**
     * The ucid given to requestPayment; submitPayment goes to Alipay only when it is "alipay".
     */
    var selectedPayChannel: String? = null
    var cardPayChannel: String? = null
    var cardErrorView: TextView? = null
    var cardConfirmView: View? = null
    private var selectedService: ServiceDetailItem? = null
    private var stripeCard: StripeCard? = null
    /**
     * -1 means no channel is selected.
     */
    private var channelPosition = -1
    /**
     * Set while a product query or order call runs and cleared in their doFinally; requestPayment
     * returns at once while it is set.
     */
    private var paying = false
    /**
     * Sent with orders and status checks; the intent's "inputPurchaseTime" wins, otherwise the
     * page's start time is used.
     */
    private var paymentStartTime = 0L
    private var payStartTime = 0L

    /**
     * Read from an int extra and compared as text; a missing extra gives "0".
     */
    private val sid: String get() = requireActivity().intent.getIntExtra("selectServicePackae", 0).toString()
    private val level: String get() = requireActivity().intent.getStringExtra("inputPurchaseLevel") ?: ""
    private val origin: String get() = requireActivity().intent.getStringExtra("intentPurchaseFrom") ?: "Main"

    override fun getLogTag() = "paychannel"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        listBinding = SwipeListBinding.inflate(inflater, container, false)
        return listBinding?.root
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        paymentStartTime = requireActivity().intent.getLongExtra("inputPurchaseTime", System.currentTimeMillis())
        listBinding?.run {
            (requireActivity() as BaseSwipeBackActivity).setSupportActionBar(toolbar)
            toolbar.setNavigationOnClickListener { requireActivity().finish() }
            refreshLayout.setOnRefreshListener(this@PurchaseChannelFragment)
            adapter = ChannelListAdapter(requireContext(), false).also { it.setListener(this@PurchaseChannelFragment) }
            filterInclude.recyclerView.layoutManager = LinearLayoutManager(requireContext())
            filterInclude.recyclerView.adapter = adapter
            headerInclude.textView.text = level
            cardErrorView = footerInclude.noteView
            cardConfirmView = actionButton
            // Pays with the selected channel and first stores it as the last one used.
            actionButton.setOnClickListener {
                val channel = selectedChannel ?: return@setOnClickListener
                startChannelPurchase(channel.cid ?: "", channelPosition, true)
            }
        }
        // Only the first load shows the failed state on error; pull-to-refresh only stops the
        // spinner.
        refreshPayment(true, false)
    }

    override fun onRefresh() = refreshPayment(false, false)

    override fun onDestroyView() {
        super.onDestroyView()
        listBinding = null
    }

    /** Loads the plans and channels again; the load failing shows the failed state. */
    fun refreshPayment(showFailedState: Boolean, quiet: Boolean) {
        // quiet skips the refreshing indicator on subscribe; doFinally stops the spinner on
        // success and error alike.
        AppContainer.instance.levelService.execute(PayPerServiceUseCase.ServiceRequestValues("purchase", false))
            .doOnSubscribe { showRefreshingOnSubscribe(quiet) }
            .doFinally { listBinding?.refreshLayout?.isRefreshing = false }
            .subscribe({ response ->
                val data = response.data
                // Platinum items are searched before standard ones, and the first whose sid
                // matches wins; no match leaves the footer texts null.
                selectedService = (data?.platinumContent?.items.orEmpty() + data?.standardContent?.items.orEmpty())
                    .find { it.sid.toString() == sid }
                listBinding?.footerInclude?.run {
                    titleView.text = selectedService?.disPlay?.title
                    // A currency "USD" and price 9.99 give "USD 9.99".
                    originalPriceView.text = selectedService?.let { "${data?.currency} ${it.price}" }
                    noteView.text = selectedService?.disPlay?.average
                }
                stripeCard = data?.stripeCard
                channels = data?.availableChannelItems.orEmpty().toMutableList()
                adapter?.setItems(channels)
                adapter?.notifyDataSetChanged()
                setLoading(channels.size)
                // The intent's "payByChannel" wins over the stored last channel. Restoring only
                // selects the channel; it does not pay.
                val wanted = requireActivity().intent.getStringExtra("payByChannel")
                    ?: LetsApplication.store.getString("user_last_use_pay_channel", null)
                if (wanted != null) restoreLastChannel(wanted)
            }, { e -> onPaymentLoadError(showFailedState, e) })
            .addTo(autoDisposable)
    }

    /** Reloads the page for a plan: stamp is the page's start time. */
    fun reloadData(stamp: Long, first: String, second: String, third: String) {
        paymentStartTime = stamp
        refreshPayment(true, false)
    }

    /** The channel count shown; -1 is the failed state (no channels could be loaded). */
    fun setLoading(count: Int) {
        // Both 0 and the failed value -1 disable the button.
        listBinding?.actionButton?.isEnabled = count > 0
    }

    fun restoreLastChannel(channelId: String) {
        // Matches either id regardless of case; no match leaves the selection as it was.
        val index = channels.indexOfFirst { it.cid.equals(channelId, true) || it.ucid.equals(channelId, true) }
        if (index >= 0) purchaseServicePackage(index, false)
    }

    override fun onChannelSelected(channel: ChannelItem, position: Int) {
        selectedChannel = channel
        channelPosition = position
        trackChannelClick(this, channel.cid ?: "", position.toString())
    }

    /** The delete action of a saved card row: the card is removed from the list and forgotten. */
    override fun onChannelOptionChanged(channel: ChannelItem, position: Int, isChecked: Boolean) {
        // channelPosition follows the removal. With 3 selected, removing 1 gives 2, removing 3
        // gives -1, and removing 5 leaves 3.
        adapter?.removeItem(position, isChecked)
        if (position == channelPosition) channelPosition = -1
        else if (position < channelPosition) channelPosition--
        clearLastPayChannelAndPurchase(channel.cid ?: "", -1, false)
    }

    /** Selects the channel at index channelType; autoPurchase then starts paying with it. */
    fun purchaseServicePackage(channelType: Int, autoPurchase: Boolean) {
        // An index outside the list does nothing.
        val channel = channels.getOrNull(channelType) ?: return
        if (channelPosition != channelType) {
            // The adapter is told only of a real change, with the old and new positions.
            adapter?.updateSelection(channelPosition, channelType)
        }
        onChannelSelected(channel, channelType)
        if (autoPurchase) {
            // The channel's ucid is the pay channel and its cid the channel id.
            requestPayment(channel.ucid ?: "", channel.cid ?: "")
        }
    }

    fun startChannelPurchase(channelId: String, channelType: Int, autoPurchase: Boolean) {
        // Stored before paying, so the next load restores this channel even if the payment fails.
        LetsApplication.store.putString("user_last_use_pay_channel", channelId)
        purchaseServicePackage(channelType, autoPurchase)
    }

    fun requestPayment(payChannel: String, channelId: String) {
        if (paying) return
        selectedPayChannel = payChannel
        destination = payChannel
        payStartTime = System.currentTimeMillis()
        when (payChannel) {
            "googleplay", "google" -> {
                // A missing plan gives the sku "0".
                val sku = (selectedService?.googlePid ?: 0).toString()
                paying = true
                GooglePayManager.queryProduct(sku)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally { paying = false }
                    .subscribe({ SkuQueryHandler(sku, this).invoke(it) },
                        { e -> handleCommonError(e, true, onRetry = paymentRequestRetry()) })
                    .addTo(autoDisposable)
            }
            "stripe" -> {
                cardPayChannel = channelId
                // The card input page (app.payment.StripePurchaseFragment) sends the card to the
                // server itself and answers RESULT_OK once it is taken; the channels are then reloaded.
                val intent = Intent(requireContext(), StripeCreditCardInputActivity::class.java)
                intent.putExtra("sid", sid)
                intent.putExtra("Stripe-Cid", channelId)
                intent.putExtra("Stripe-Key", stripeCard?.publishKey)
                // True only when the card data reports 1; a missing stripeCard gives false.
                intent.putExtra("Stripe-Support-UnionPay", stripeCard?.canUnionpay == 1)
                startActivityForResult(intent, REQUEST_CARD_INPUT)
            }
            "web" -> AppContainer.instance.inviteService
                .execute(HomePurchaseUseCase.HomeRequestValues(origin, paymentStartTime))
                .subscribe({ openUrl(it.redirectUrl) }, { e -> handleCommonError(e, true, onRetry = paymentRequestRetry()) })
                .also { rx2Disposables.add(it) }
            else -> createOrder(channelId, sid, payChannel, origin)
        }
    }

    /** Creates the order (bill) for the plan on the channel, then pays it. */
    fun createOrder(cid: String, sid: String, ucid: String, origin: String) {
        // paying covers only the order call, not the payment that follows.
        paying = true
        AppContainer.instance.pricingService
            .execute(CreateOrderUseCase.PayPerDataRequest(null, ucid, System.currentTimeMillis(), origin, paymentStartTime, sid, cid))
            .doFinally { paying = false }
            .subscribe({ submitPayment(it.billId, it.callBack) },
                { e -> handleCommonError(e, true, onRetry = orderRetry(cid, sid, ucid, origin)) })
            .also { rx2Disposables.add(it) }
    }

    /** Pays the order: Alipay through its SDK, the other channels on the order's payment page. */
    fun submitPayment(billId: String, callBack: String) {
        if (selectedPayChannel == "alipay") {
            AppContainer.instance.analyticsService.createPurchase(
                AlipayPurchase.AlipayRequestValues(System.currentTimeMillis(), paymentStartTime, selectedService?.disPlay?.title,
                    billId, origin, selectedService, PayTask(requireActivity()), callBack))
                .subscribe({ checkPaymentStatus(this, billId, it.rawResult ?: "") },
                    { e -> handleCommonError(e, true, onRetry = paymentSubmitRetry(billId, callBack)) })
                .addTo(autoDisposable)
        } else {
            // The order page opens in a browser; startDeferredPayment records the order so
            // onResume checks it on return.
            openUrl(callBack)
            startDeferredPayment(this, billId, callBack)
        }
    }

    /** Sends the card token of the card channel; the server answers whether the card is taken. */
    fun payWithCard(cid: String, token: Pair<Token, Source>) {
        // A taken card reloads the channels quietly.
        AppContainer.instance.promotionService.execute(CardTokenUseCase.RequestValues(cid, token))
            .subscribe({ refreshPayment(false, true) }, { e -> onCardTokenError(e) })
            .addTo(autoDisposable)
    }

    fun reportCardTokenResult(result: String) {
        val params = analytics2.EventParams()
        params.put("Result", result)
        params.put("origin", origin)
        analytics2.EventTracker.trackEvent(params, 3, "Stripe_Card_Token")
    }

    fun showMessage(message: String) = showSnackBar(message)

    /** Shows the error through the page's common handling; true when it was handled there. */
    fun handleCommonError(error: Throwable, showError: Boolean, onRetry: () -> Unit): Boolean =
        onError(error, showError, null, onRetry)

    fun showError(error: Throwable) = showSnackBar(error)

    private fun openUrl(url: String) {
        // Only URLs starting with "http", in any case, are opened. Another scheme, no handling
        // activity, or an exception from startActivity all leave the page unchanged.
        if (!url.startsWith("http", true)) return
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        if (intent.resolveActivity(requireContext().packageManager) != null) {
            try {
                startActivity(intent)
            } catch (_: Exception) {
            }
        }
    }

    companion object {
        /**
         * The request code onActivityResult matches for the card page.
         */
        private const val REQUEST_CARD_INPUT = 1001

        fun getSelectedChannel(fragment: PurchaseChannelFragment) = fragment.selectedChannel
        fun getChannelPosition(fragment: PurchaseChannelFragment) = fragment.channelPosition
        fun getSelectedService(fragment: PurchaseChannelFragment) = fragment.selectedService
        fun getServiceName(fragment: PurchaseChannelFragment) = fragment.selectedService?.disPlay?.title
        fun getPaymentStartTime(fragment: PurchaseChannelFragment) = fragment.paymentStartTime
        fun getPaymentOrigin(fragment: PurchaseChannelFragment) = fragment.origin
        /**
         * Stores the opposite: enabled true clears paying, so requestPayment can start again.
         */
        fun setPaying(fragment: PurchaseChannelFragment, enabled: Boolean) {
            fragment.paying = !enabled
        }
        fun recordStripeStart(fragment: PurchaseChannelFragment, time: Long) {
            fragment.payStartTime = time
        }
        fun refreshPage(fragment: PurchaseChannelFragment) = fragment.refreshPayment(false, false)

        fun trackChannelClick(fragment: PurchaseChannelFragment, cid: String, position: String) {
            val params = analytics2.EventParams()
            params.put("cid", cid)
            params.put("position", position)
            params.put("origin", fragment.origin)
            analytics2.EventTracker.trackEvent(params, 3, "Click_Pay_Channel")
        }

        /** An order paid on its own page: its state is asked from the server when the page is left. */
        fun startDeferredPayment(fragment: PurchaseChannelFragment, orderId: String, productId: String) {
            // Only the latest order is kept; an earlier unchecked one is replaced.
            fragment.pendingOrder = orderId
        }

        /** Asks the server whether the order is paid; an unpaid order shows the server's answer. */
        fun checkPaymentStatus(fragment: PurchaseChannelFragment, orderId: String, productId: String) {
            // On success the activity finishes with RESULT_OK and opens home. An error goes to the
            // common handling, whose retry checks the same order again.
            AppContainer.instance.serviceCatalog.buildObservable(
                PaymentStatusUseCase.PayRequestValues(fragment.origin, fragment.paymentStartTime, fragment.selectedService?.disPlay?.title,
                    fragment.selectedService, fragment.destination, productId, orderId, fragment.selectedPayChannel ?: "", fragment.selectedPayChannel ?: ""))
                .subscribe({
                    fragment.requireActivity().setResult(Activity.RESULT_OK)
                    fragment.requireActivity().openHomeAndFinish()
                }, { e -> fragment.handleCommonError(e, true, onRetry = PaymentStatusAction(fragment, orderId, productId)) })
                .also { fragment.rx2Disposables.add(it) }
        }
    }

    /**
     * Set by startDeferredPayment and used once by onResume.
     */
    private var pendingOrder: String? = null

    /** The RxJava 2 use cases' subscriptions (orders, bills, the redirect), ended with the page. */
    private val rx2Disposables = io.reactivex.disposables.CompositeDisposable()

    override fun onDestroy() {
        super.onDestroy()
        // RxJava 2 subscriptions are not in autoDisposable, so they end here.
        rx2Disposables.clear()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an accepted card reloads the page, quietly; a cancelled input changes nothing.
        if (requestCode == REQUEST_CARD_INPUT && resultCode == Activity.RESULT_OK) refreshPayment(false, true)
    }

    override fun onResume() {
        super.onResume()
        val order = pendingOrder ?: return
        // Cleared before the check, so a later resume does not check the same order again.
        pendingOrder = null
        checkPaymentStatus(this, order, "")
    }
}
