/*
 * Tracks the device's network connectivity as a process-wide singleton and passes each change on
 * to registered listeners. Adding the first listener registers a ConnectivityManager callback, and
 * removing the last one unregisters it. Every callback event, and every subscription to
 * getNetworkStateObservable, goes through createNetworkStateObservable, then sendNetWorkStateBack,
 * then buildNetworkState on the io scheduler. notifyNetworkChanged then stores the result in
 * networkState and tells listeners only when it differs from the stored value. Emitters in
 * pendingNetworkEmitters are completed with each newly built state, and pendingVpnEmitters are
 * completed with true once a stored state has vpnConnected set to true.
 */
package app.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkCapabilities.TRANSPORT_BLUETOOTH
import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import android.net.NetworkCapabilities.TRANSPORT_ETHERNET
import android.net.NetworkCapabilities.TRANSPORT_LOWPAN
import android.net.NetworkCapabilities.TRANSPORT_VPN
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import android.net.NetworkCapabilities.TRANSPORT_WIFI_AWARE
import android.net.NetworkRequest
import android.os.Build
import app.format.LogFormatter2
import app.log.LogWriter
import app.log.Logger2
import com.google.gson.Gson
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.Collections
import java.util.Date
import world.letsgo.booster.android.application.LetsApplication

class NetworkListenerHelper {

    companion object {
        const val TAG = "NetworkListenerHelper"
        @Volatile
        private lateinit var sharedInstance: NetworkListenerHelper

        fun getInstance(): NetworkListenerHelper {
            if (!Companion::sharedInstance.isInitialized) {
                synchronized(NetworkListenerHelper::class.java) {
                    if (!Companion::sharedInstance.isInitialized) {
                        sharedInstance = NetworkListenerHelper()
                    }
                }
            }
            return sharedInstance
        }
    }


    /**
     * Guards the callback so it is registered at most once. registerNetworkCallback2 sets it to
     * true and unregisterNetworkCallback2 sets it back to false.
     */
    private var isStarted = false
    private var isReloadingNetworkState = false
    /**
     * The fields are var, and the Kotlin data-class copy() is shallow. A copy therefore shares the
     * same currentNetworkTypes list object as the original.
     */
    data class NetworkState(
            var connected: Boolean = false,
            var vpnConnected: Boolean? = null,
            var network: Network? = null,
            var currentNetworkTypes: MutableList<String> = ArrayList(),
            var activeNetworkMetered: Boolean = false,
            var defaultNetworkActive: Boolean = false
    ) {
        /**
         * The types list is compared position by position, so order matters:
         * ["TYPE_MOBILE","TYPE_WIFI"] does not equal ["TYPE_WIFI","TYPE_MOBILE"].
         * buildNetworkState adds types in a fixed order, so the same set of transports always
         * yields an equal list.
         */
        override fun equals(other: Any?): Boolean {
            if (other !is NetworkState) return false
            return connected == other.connected && vpnConnected == other.vpnConnected
                    && network == other.network
                    && currentNetworkTypes.elementsEqual(other.currentNetworkTypes)
                    && activeNetworkMetered == other.activeNetworkMetered
                    && defaultNetworkActive == other.defaultNetworkActive
        }

        /**
         * The list is rendered with Gson as a JSON array, for example
         * currentNetworkTypes=["TYPE_WIFI"].
         */
        override fun toString(): String {
            return ("[isConnected=" + connected
                    + ", isVPNConnected=" + vpnConnected
                    + ", currentNetworkTypes=" + Gson().toJson(currentNetworkTypes)
                    + ", isActiveNetworkMetered=" + activeNetworkMetered
                    + ", isDefaultNetworkActive=" + defaultNetworkActive
                    + ", network=" + network + "]")
        }
    }

    /**
     * The service is fetched from the application singleton on first use. Nothing here may touch
     * connectivityManager before LetsApplication.getInstance() can return the application.
     */
    private val connectivityManager: ConnectivityManager by lazy {
        return@lazy fetchConnectivityManager()
    }

    /**
     * Holds the last state that was notified. notifyNetworkChanged compares against it to suppress
     * duplicates, and emitReloadNetworkState returns a copy of it.
     */
    private var networkState = NetworkState()
    /**
     * This is a synchronized list, yet iterating it still needs an explicit lock on the list, as
     * notifyNetworkChanged does.
     */
    private val onNetworkChangeListeners: MutableList<OnNetworkChangeListener> =
        Collections.synchronizedList(ArrayList())
    /**
     * Each event builds a cold observable and subscribes at once, so the state is rebuilt on an io
     * thread. The state consumers do nothing, so results reach listeners only through
     * notifyNetworkChanged. The returned subscriptions are not kept.
     */
    private var networkCallback: NetworkCallback? = object : NetworkCallback() {

        override fun onAvailable(network: Network) {
            Logger2.log(TAG, "connectivityManagerNetworkCallback onAvailable")
            createNetworkStateObservable(network, null, false)
                .subscribe(NetworkAvailableStateConsumer, NetworkAvailableErrorConsumer)
        }

        // The callback's capabilities are passed on, so buildNetworkState uses them instead of
        // querying the manager again.
        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities,
        ) {
            Logger2.log(TAG, "connectivityManagerNetworkCallback onCapabilitiesChanged")
            createNetworkStateObservable(network, networkCapabilities, false)
                .subscribe(CapabilitiesChangedStateConsumer, CapabilitiesChangedErrorConsumer)
        }

        override fun onLost(network: Network) {
            Logger2.log(TAG, "connectivityManagerNetworkCallback onLost")
            // The lost network is not passed; the state is built from whatever network is now the default.
            createNetworkStateObservable(null, null, false)
                .subscribe(LostStateConsumer, LostErrorConsumer)
        }
    }

    private val pendingVpnEmitters = Collections.synchronizedList(ArrayList<ObservableEmitter<Boolean>>())
    private val pendingNetworkEmitters = Collections.synchronizedList(ArrayList<ObservableEmitter<NetworkState>>())


    private fun fetchConnectivityManager(): ConnectivityManager {
        return LetsApplication.getInstance()
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    interface OnNetworkChangeListener {
        fun onNetworkChanged(networkState: NetworkState)
    }

    fun addOnNetworkChangeListener(onNetworkChangeListener: OnNetworkChangeListener) {
        if (onNetworkChangeListeners.size <= 0) {
            registerNetworkCallback2()
        }
        onNetworkChangeListeners.add(onNetworkChangeListener)
    }

    /**
     * On API 23 and above this uses the system's active network. Below that it takes the first
     * network that passes isValidNetwork, or null if none does. The Boolean is true exactly when a
     * network was found.
     */
    fun getActiveNetworkPair(): Pair<Network?, Boolean> {
        val currentActiveNetwork = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            connectivityManager.activeNetwork
        } else {
            connectivityManager.allNetworks.toList().stream().filter { network: Network ->
                isValidNetwork(network)
            }.findFirst().orElse(null)
        }
        return Pair(currentActiveNetwork, currentActiveNetwork != null)
    }

    /**
     * Each subscription starts a fresh rebuild and then emits a copy of the stored state. Callers
     * therefore see the state after notifyNetworkChanged has run.
     */
    fun getNetworkStateObservable(): Observable<NetworkState> =
        Observable.create<NetworkState> { emitter ->
            emitReloadNetworkState(emitter)
        }.subscribeOn(Schedulers.io()).doOnSubscribe(SubscribeNoOpConsumer)
            .doOnNext(ReloadStateNoOpConsumer).doOnError(ReloadErrorNoOpConsumer)


    /**
     * Notify when the status of the network changes
     */
    @Synchronized
    private fun notifyNetworkChanged(newNetworkState: NetworkState) {
        // Duplicate events are dropped here. For example, two onCapabilitiesChanged calls that
        // yield equal states notify listeners only once.
        if (networkState != newNetworkState) {
            networkState = newNetworkState
            Logger2.log(TAG, "notifyNetworkChanged newNetworkState=$newNetworkState")
            // Listeners receive a separate object from the stored one. Because the copy is
            // shallow, the types list is still shared with it.
            val finalNewNetworkState = newNetworkState.copy()
            synchronized(onNetworkChangeListeners) {
                for (onNetworkChangeListener in onNetworkChangeListeners) {
                    // Each listener runs in its own try block. An exception is logged and the
                    // remaining listeners are still called.
                    try {
                        onNetworkChangeListener.onNetworkChanged(finalNewNetworkState)
                    } catch (ex: Exception) {
                        val message = LogFormatter2.format("notifyNetworkChanged onChange", ex.message.toString())
                        LogWriter.write(message)
                    }
                }
            }
            // Waiting VPN emitters are completed only when the new state reports a VPN transport.
            // A non-VPN change leaves them pending.
            if (finalNewNetworkState.vpnConnected == true) {
                synchronized(pendingVpnEmitters) {
                    for (pendingVpnEmitter in pendingVpnEmitters) {
                        pendingVpnEmitter.onNext(true)
                        pendingVpnEmitter.onComplete()
                    }
                }
                pendingVpnEmitters.clear()
            }
        }
    }

    /**
     * Unregistering happens only when no listeners remain, mirroring the registration in
     * addOnNetworkChangeListener.
     */
    fun removeOnNetworkChangeListener(onNetworkChangeListener: OnNetworkChangeListener) {
        onNetworkChangeListeners.remove(onNetworkChangeListener)
        if (onNetworkChangeListeners.size <= 0) {
            unregisterNetworkCallback2()
        }
    }

    /**
     * A network counts only if it is connected and uses Wi-Fi, cellular or Ethernet. A network
     * with only a VPN or Bluetooth transport, for example, is rejected.
     */
    private fun isValidNetwork(network: Network): Boolean {
        val networkInfo = connectivityManager.getNetworkInfo(network)
        if (networkInfo != null && networkInfo.isConnected) {
            val networkCapabilities = connectivityManager.getNetworkCapabilities(network)
            return networkCapabilities?.hasTransport(TRANSPORT_WIFI) == true || networkCapabilities?.hasTransport(
                TRANSPORT_CELLULAR
            ) == true || networkCapabilities?.hasTransport(TRANSPORT_ETHERNET) == true
        }
        return false
    }

    /**
     * The request asks for networks with internet access that are not restricted. API 28 and above
     * uses requestNetwork; older versions use registerNetworkCallback. Any exception is logged
     * rather than thrown to the caller.
     */
    private fun registerNetworkCallback2() {
        try {
            if (!isStarted) {
                isStarted = true
                val nwCallback = networkCallback
                nwCallback?.run {
                    val networkRequest = NetworkRequest.Builder().run {
                        addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                        this
                    }.build()
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        connectivityManager.requestNetwork(networkRequest,nwCallback)
                    } else {
                        connectivityManager.registerNetworkCallback(networkRequest, nwCallback)
                    }
                }
            }
        } catch (ex: java.lang.Exception) {
            val message = LogFormatter2.format("NetworkListenerHelper start", ex.message.toString())
            LogWriter.write(message)
        }
    }

    /**
     * Unregistering is skipped when isStarted is false. This keeps the manager from receiving a
     * callback it never registered through this class.
     */
    private fun unregisterNetworkCallback2() {
        try {
            if (isStarted) {
                isStarted = false
                val nwCallback = networkCallback
                nwCallback?.let {
                    connectivityManager.unregisterNetworkCallback(nwCallback)
                }
            }
        } catch (ex: java.lang.Exception) {
            val message = LogFormatter2.format("NetworkListenerHelper stop", ex.message.toString())
            LogWriter.write(message)
        }
    }

    /**
     * The observable is cold, so nothing is built until someone subscribes. Each subscription runs
     * sendNetWorkStateBack on an io thread and logs success or failure.
     */
    private fun createNetworkStateObservable(
        activeNetwork: Network?,
        networkCapabilities: NetworkCapabilities?,
        setFalseIfError: Boolean,
    ): Observable<NetworkState> {
        return Observable.create<NetworkState> { e ->
            sendNetWorkStateBack(activeNetwork, networkCapabilities, e)
        }.subscribeOn(Schedulers.io()).doOnSubscribe(SubscribeSubscriptionConsumer)
            .doOnNext(ReloadSuccessLogConsumer).doOnError(
                ReloadFailureLogConsumer
            )
    }

    /**
     * Starts from a default NetworkState. If any query throws, the fields set so far are kept and
     * the rest stay at their defaults, and the exception is logged.
     */
    private fun buildNetworkState(
        activeNetwork: Network?,
        networkCapabilities: NetworkCapabilities?,
    ): NetworkState {
        val networkState = NetworkState()
        try {
            // check Active network
            val currentActiveNetwork = activeNetwork ?: getActiveNetworkPair().first

            // check network types
            val currentNetworkCapabilities = networkCapabilities
                ?: connectivityManager.getNetworkCapabilities(currentActiveNetwork)
            // Connected means only that some network was found. It does not check whether that
            // network has internet access.
            networkState.connected = currentActiveNetwork != null
            networkState.vpnConnected =
                currentNetworkCapabilities?.hasTransport(TRANSPORT_VPN) ?: false
            networkState.network = currentActiveNetwork
            val currentNetworkTypes: MutableList<String> = ArrayList()
            // Trace: with Wi-Fi plus VPN the list is ["TYPE_VPN"] and vpnConnected is true. With
            // Wi-Fi plus cellular and no VPN it is ["TYPE_MOBILE","TYPE_WIFI"].
            if (currentNetworkCapabilities?.hasTransport(TRANSPORT_VPN) == true) {
                currentNetworkTypes.add("TYPE_VPN")
            }
            // A VPN hides the underlying transports, so no other type is listed alongside
            // TYPE_VPN.
            if (!currentNetworkTypes.contains("TYPE_VPN")) {
                if (currentNetworkCapabilities?.hasTransport(TRANSPORT_CELLULAR) == true) {
                    currentNetworkTypes.add("TYPE_MOBILE")
                }
                if (currentNetworkCapabilities?.hasTransport(TRANSPORT_WIFI) == true) {
                    currentNetworkTypes.add("TYPE_WIFI")
                }
                if (currentNetworkCapabilities?.hasTransport(TRANSPORT_BLUETOOTH) == true) {
                    currentNetworkTypes.add("TYPE_BLUETOOTH")
                }
                if (currentNetworkCapabilities?.hasTransport(TRANSPORT_ETHERNET) == true) {
                    currentNetworkTypes.add("TYPE_ETHERNET")
                }
                if (currentNetworkCapabilities?.hasTransport(TRANSPORT_WIFI_AWARE) == true) {
                    currentNetworkTypes.add("TYPE_WIFI_AWARE")
                }
                if (currentNetworkCapabilities?.hasTransport(TRANSPORT_LOWPAN) == true) {
                    currentNetworkTypes.add("TYPE_LOWPAN")
                }
            }
            networkState.currentNetworkTypes = currentNetworkTypes;
            // These two values are queried from the manager for the system default network, not
            // for currentActiveNetwork specifically.
            networkState.activeNetworkMetered = connectivityManager.isActiveNetworkMetered
            networkState.defaultNetworkActive = connectivityManager.isDefaultNetworkActive
        } catch (ex: Exception) {
            val message = LogFormatter2.format("NetworkListenerHelper reloadNetworkState", ex.message.toString())
            LogWriter.write(message)
        }
        return networkState
    }

    /**
     * The caller's emitter is queued before the build. The loop below then completes it together
     * with any emitters still queued by builds running at the same time, so each of them receives
     * this state.
     */
    private fun sendNetWorkStateBack(
            activeNetwork: Network?,
            networkCapabilities: NetworkCapabilities?,
            emitter: ObservableEmitter<NetworkState>,
    ) {
        pendingNetworkEmitters.add(emitter)
        val startDate = Date()
        val newNetworkState = buildNetworkState(activeNetwork, networkCapabilities)
        Logger2.log(
            TAG,
            "reloadNetworkStateAsync success usedTime: " + (Date().time - startDate.time)
        )
        // Notifying before completing the emitters means that once a subscriber's success path
        // runs, the stored networkState is equal to the state just built.
        notifyNetworkChanged(newNetworkState)
        // The queue is drained and cleared under one lock, so an emitter added by another thread
        // is either served here or stays queued for its own build.
        synchronized(pendingNetworkEmitters) {
            for (pendingNetworkEmitter in pendingNetworkEmitters) {
                pendingNetworkEmitter.onNext(newNetworkState)
                pendingNetworkEmitter.onComplete()
            }
            pendingNetworkEmitters.clear()
        }
        isReloadingNetworkState = false
    }

    /**
     * On success this emits a copy of the stored state rather than the built value; the two are
     * equal after notifyNetworkChanged. On failure the error is forwarded, and RxJava ignores the
     * onComplete that follows a terminal event.
     */
    private fun emitReloadNetworkState(emitter: ObservableEmitter<NetworkState>) {
        Logger2.log(TAG, "reloadNetworkStateAsync call by getNetworkState")
        createNetworkStateObservable(null, null, true).subscribe({
            emitter.onNext(networkState.copy())
            emitter.onComplete()
        }, {
            emitter.onError(it)
            emitter.onComplete()
        })
    }

    /*-------------------------------------------------------------------------------------- ERROR + COMPLETE CONSUME -------------------------------------------------------------------------------------- */

    private object NetworkAvailableStateConsumer : Consumer<NetworkState> {
        override fun accept(s: NetworkState) {}
    }

    /**
     * Handing subscribe an error consumer keeps RxJava from routing failures to RxJavaPlugins'
     * global error handler. Such failures are dropped here.
     */
    private object NetworkAvailableErrorConsumer : Consumer<Throwable> {
        override fun accept(t: Throwable) {}
    }

    private object CapabilitiesChangedStateConsumer :
        Consumer<NetworkState> {
        override fun accept(t: NetworkState) {}
    }

    private object CapabilitiesChangedErrorConsumer : Consumer<Throwable> {
        override fun accept(t: Throwable) {}
    }

    private object LostStateConsumer : Consumer<NetworkState> {
        override fun accept(t: NetworkState) {}
    }

    private object LostErrorConsumer : Consumer<Throwable> {
        override fun accept(t: Throwable) {}
    }

    /**
     * Registered in getNetworkStateObservable's doOnSubscribe; it does nothing with the
     * Disposable.
     */
    private object SubscribeNoOpConsumer : Consumer<Disposable> {
        override fun accept(t: Disposable) {}
    }

    private object ReloadStateNoOpConsumer : Consumer<NetworkState> {
        override fun accept(t: NetworkState) {}
    }

    /**
     * Errors still reach the subscriber; this hook only observes them and adds no handling.
     */
    private object ReloadErrorNoOpConsumer : Consumer<Throwable> {
        override fun accept(t: Throwable) {}
    }

    private object SubscribeSubscriptionConsumer : Consumer<Disposable> {
        override fun accept(disposable: Disposable) {}
    }

    /**
     * Runs on each state emitted by createNetworkStateObservable, before the subscriber's own
     * consumer.
     */
    private object ReloadSuccessLogConsumer : Consumer<NetworkState> {
        override fun accept(networkState: NetworkState) {
            Logger2.log(TAG, "reloadNetworkStateAsync success")
        }
    }

    /**
     * Logs the throwable's toString, which gives its class name and message.
     */
    private object ReloadFailureLogConsumer : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            Logger2.log(TAG, "reloadNetworkStateAsync failed $throwable")
        }
    }
}
