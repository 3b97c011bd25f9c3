/*
 * Tracks the device's connectivity and turns each platform change into a NetworkState snapshot
 * that registered listeners receive. On Lollipop and later a ConnectivityManager.NetworkCallback
 * triggers updates; on older releases a CONNECTIVITY_ACTION broadcast receiver does. Both call
 * reloadNetwork, whose Observable rebuilds the state on the io scheduler, hands it to
 * notifyNetworkChanged and completes every queued state emitter. notifyNetworkChanged keeps the
 * last accepted snapshot and fans out only when the new one differs under data-class equality.
 * Platform listening starts with the first listener and stops when the last is removed, and
 * getNetworkStateAsync returns a fresh snapshot on demand.
 */
package world.letsgo.booster.android.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.NetworkRequest
import android.os.Build
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import com.google.gson.Gson
import java.util.ArrayList
import java.util.Collections
import app.log.DebugLog
import app.log.Logger2
import app.logging.AppLogger
import io.reactivex.rxjava3.schedulers.Schedulers
import world.letsgo.booster.android.application.LetsApplication

/**
 * Shared through getInstance, so one platform registration, guarded by isStarted, serves every
 * listener and every Rx caller.
 */
class NetworkListenerHelper {

    /**
     * The manager is fetched from the application context only on first use, so constructing the
     * helper does not touch system services.
     */
    private val connectivityManagerLazy: Lazy<ConnectivityManager> = lazy {
        LetsApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    /**
     * Last snapshot accepted by notifyNetworkChanged; it starts as the all-default NetworkState,
     * so the first reload is delivered only if it differs from those defaults.
     */
    private var currentNetworkState = NetworkState()

    /**
     * Its size drives start and stop; iteration still has to hold the list's own lock, which
     * notifyNetworkChanged does.
     */
    private val onNetworkChangeListeners = Collections.synchronizedList(ArrayList<OnNetworkChangeListener>())
    /**
     * Exactly one of networkCallback and connectivityReceiver is set in init, chosen by API level;
     * the other stays null.
     */
    private val networkCallback: ConnectivityManager.NetworkCallback?
    private val connectivityReceiver: BroadcastReceiver?
    var isStarted: Boolean = false

    /**
     * Emitters here are completed with true the next time a notified state reports a connected
     * VPN.
     */
    private val vpnStateEmitters = Collections.synchronizedList(ArrayList<ObservableEmitter<Boolean>>())

    /**
     * Emitters of reloadNetwork subscriptions waiting for the next reload; every reload drains and
     * clears the whole list.
     */
    private val networkStateEmitters =
        Collections.synchronizedList(ArrayList<ObservableEmitter<NetworkState>>())

    var isReloading: Boolean = false

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.networkCallback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    DebugLog.log("NetworkListenerHelper", "connectivityManagerNetworkCallback onAvailable")
                    // Subscribing runs the reload on the io scheduler; results reach callers
                    // through listeners, so the empty handlers only absorb values and errors.
                    val observable = reloadNetwork(network, null, false)
                    observable?.subscribe({
                    }, {
                    })
                }

                override fun onCapabilitiesChanged(
                    network: Network,
                    networkCapabilities: NetworkCapabilities
                ) {
                    DebugLog.log("NetworkListenerHelper", "connectivityManagerNetworkCallback onCapabilitiesChanged")
                    // Passing the reported capabilities lets reloadNetworkState skip querying them
                    // again for this network.
                    val observable = reloadNetwork(network, networkCapabilities, false)
                    observable?.subscribe({
                    }, {
                    })
                }

                override fun onLinkPropertiesChanged(
                    network: Network,
                    linkProperties: LinkProperties
                ) {
                    // Link property changes do not trigger a reload.
                    super.onLinkPropertiesChanged(network, linkProperties)
                }

                override fun onLost(network: Network) {
                    DebugLog.log("NetworkListenerHelper", "connectivityManagerNetworkCallback onLost")
                    // The reload looks up the active network, since the lost network itself is no
                    // longer connected.
                    val observable = reloadNetwork(null, null, false)
                    observable?.subscribe({
                    }, {
                    })
                }
            }
            this.connectivityReceiver = null
        } else {
            this.networkCallback = null

            this.connectivityReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    val action = intent?.action
                    // A null action makes the nullable equals return false, so such intents are
                    // ignored.
                    if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                        DebugLog.log("NetworkListenerHelper", "connectivityActionReceiver onReceive CONNECTIVITY_ACTION")
                        val observable = reloadNetwork(null, null, false)
                        observable?.subscribe({
                        }, {
                        })
                    }
                }
            }
        }
    }

    /**
     * Synchronized so that concurrent reloads on io threads cannot interleave the compare and
     * replace of currentNetworkState.
     */
    @Synchronized
    private fun notifyNetworkChanged(newNetworkState: NetworkState) {
        // Data-class equality compares all six fields, including list contents and the Network, so
        // a change in metered status alone still notifies.
        if (this.currentNetworkState != newNetworkState) {
            this.currentNetworkState = newNetworkState
            DebugLog.log("NetworkListenerHelper", "notifyNetworkChanged newNetworkState=" + newNetworkState)

            // The copy keeps listeners from reassigning fields of currentNetworkState, but copy()
            // is shallow, so currentNetworkTypes and network are still shared objects.
            val copiedNewNetworkState = newNetworkState.copy()
            synchronized(this.onNetworkChangeListeners) {
                for (listener in onNetworkChangeListeners) {
                    // A listener that throws is logged and the remaining listeners are still
                    // called.
                    try {
                        listener.onNetworkStateChanged(copiedNewNetworkState)
                    } catch (e: Exception) {
                        Logger2.instance.log(
                            AppLogger.instance.formatTryCatch(
                                "notifyNetworkChanged onChange",
                                e.message.toString()
                            )
                        )
                    }
                }
            }
            // Pending VPN waiters are released once a VPN connection shows up
            if (copiedNewNetworkState.isVPNConnected == true) {
                synchronized(this.vpnStateEmitters) {
                    for (emitter in vpnStateEmitters) {
                        emitter.onNext(true)
                        emitter.onComplete()
                    }
                }
                // Completed emitters are dropped, so each one waits for a single VPN event.
                vpnStateEmitters.clear()
            }
        }
    }

    /**
     * Builds a snapshot from the given network or the active one; any exception is logged and the
     * partly filled state is returned, so callers always get a value.
     */
    private fun reloadNetworkState(network: Network?, networkCapabilities: NetworkCapabilities?): NetworkState {
        val newNetworkState = NetworkState()
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Callers that pass null, such as onLost and the on-demand reload, fall back to
                // findActiveNetwork.
                val actualNetwork: Network? = network ?: findActiveNetwork().first
                val capabilities = networkCapabilities ?: connectivityManager.getNetworkCapabilities(actualNetwork)
                newNetworkState.apply {
                    isConnected = actualNetwork != null
                    isVPNConnected = capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
                    this.network = actualNetwork
                    currentNetworkTypes = ArrayList<String?>().apply {
                        if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true) {
                            this.add("TYPE_VPN")
                        }
                        // A VPN hides the transports beneath it: VPN over Wi-Fi yields
                        // ["TYPE_VPN"], Wi-Fi alone ["TYPE_WIFI"], and a network with both
                        // cellular and Wi-Fi transports ["TYPE_MOBILE", "TYPE_WIFI"].
                        if(!contains("TYPE_VPN")) {
                            if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true) {
                                this.add("TYPE_MOBILE")
                            }
                            if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) {
                                this.add("TYPE_WIFI")
                            }
                            if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) == true) {
                                this.add("TYPE_BLUETOOTH")
                            }
                            if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true) {
                                this.add("TYPE_ETHERNET")
                            }
                            if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE) == true) {
                                this.add("TYPE_WIFI_AWARE")
                            }
                            if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN) == true) {
                                this.add("TYPE_LOWPAN")
                            }
                        }
                    }
                }
            } else {
                // The legacy branch reads the single active NetworkInfo; the nested version check
                // evaluates to null here, so isVPNConnected stays null and reads as unknown.
                val defaultNetwork: NetworkInfo? = connectivityManager.getActiveNetworkInfo()
                newNetworkState.apply {
                    isConnected = defaultNetwork?.isConnected == true
                    isVPNConnected = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                        defaultNetwork?.type == ConnectivityManager.TYPE_VPN
                    }else{
                        null
                    }
                    this.network = null
                    currentNetworkTypes = ArrayList<String?>().apply {
                        // One legacy type maps to one entry; any other type, or no active network
                        // at all, yields ["TYPE_NONE"].
                        when (defaultNetwork?.type) {
                            ConnectivityManager.TYPE_VPN -> add("TYPE_VPN")
                            ConnectivityManager.TYPE_MOBILE -> add("TYPE_MOBILE")
                            ConnectivityManager.TYPE_WIFI -> add("TYPE_WIFI")
                            ConnectivityManager.TYPE_BLUETOOTH -> add("TYPE_BLUETOOTH")
                            ConnectivityManager.TYPE_ETHERNET -> add("TYPE_ETHERNET")
                            else -> add("TYPE_NONE")
                        }
                    }
                }
            }
            // These two flags describe the default network on both branches, not necessarily the
            // network passed in.
            newNetworkState.apply {
                isActiveNetworkMetered = connectivityManager.isActiveNetworkMetered
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    isDefaultNetworkActive = connectivityManager.isDefaultNetworkActive
                }
            }
        } catch (e: Exception) {
            Logger2.instance.log(
                AppLogger.instance.formatTryCatch(
                    "NetworkListenerHelper reloadNetworkState",
                    e.message.toString()
                )
            )
        }
        return newNetworkState
    }

    /**
     * Returns a cold Observable, so nothing is read until it is subscribed; each subscription
     * queues its emitter, recomputes the state and completes every queued emitter with that one
     * result.
     */
    private fun reloadNetwork(
        network: Network?,
        networkCapabilities: NetworkCapabilities?,
        isEvent: Boolean
    ): Observable<NetworkState>? {
        // Registering the emitter before recomputing ensures this subscriber is included in the
        // drain below.
        val networkStateChangedObservable =
            Observable.create<NetworkState> { emitter ->
                networkStateEmitters.add(emitter)
                val currentTimeMillis = System.currentTimeMillis()
                val newNetworkState = reloadNetworkState(network, networkCapabilities)
                DebugLog.log(
                    "NetworkListenerHelper",
                    "reloadNetworkStateAsync success usedTime: " + (System.currentTimeMillis() - currentTimeMillis)
                )
                // Notifying first means currentNetworkState is already updated when subscribers
                // such as getNetworkStateAsync react to completion.
                this.notifyNetworkChanged(newNetworkState)

                // Every emitter waiting for a reload receives the same fresh state
                synchronized(this@NetworkListenerHelper.networkStateEmitters) {
                    for (networkStateEmitter in networkStateEmitters) {
                        networkStateEmitter.onNext(newNetworkState)
                        networkStateEmitter.onComplete()
                    }
                    networkStateEmitters.clear()
                }
                // Cleared after every completed reload, whichever path started it.
                isReloading = false
            }
                .subscribeOn(Schedulers.io())
                .doOnDispose {
                }
                .doFinally {
                }
                .doAfterTerminate {
                }
        return networkStateChangedObservable
    }

    /**
     * Called only when the snapshot actually changes, with a copy of the new state.
     */
    interface OnNetworkChangeListener {
        fun onNetworkStateChanged(networkState: NetworkState?)
    }

    /**
     * The first listener triggers startListening, so platform callbacks only run while someone is
     * listening.
     */
    fun addOnNetworkChangeListener(onNetworkChangeListener: OnNetworkChangeListener) {
        if (this.onNetworkChangeListeners.size <= 0) {
            this.startListening()
        }
        this.onNetworkChangeListeners.add(onNetworkChangeListener)
    }

    /**
     * Removing the last listener unregisters from the platform; later additions register again.
     */
    fun removeOnNetworkChangeListener(onNetworkChangeListener: OnNetworkChangeListener) {
        this.onNetworkChangeListeners.remove(onNetworkChangeListener)
        if (this.onNetworkChangeListeners.size <= 0) {
            this.stopListening()
        }
    }

    /**
     * isStarted makes repeated calls no-ops; it is set before registering, so if registration
     * throws the flag stays true and further calls skip registration until stopListening.
     */
    fun startListening() {
        try {
            if (this.isStarted) return
            this.isStarted = true

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (this.networkCallback != null) {
                    val builder = NetworkRequest.Builder()
                    // Only networks that offer internet access and are not restricted match the
                    // request.
                    builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    builder.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                    // On Android P and later the callback is attached through requestNetwork,
                    // which also asks the system to satisfy the request; earlier releases only
                    // observe matching networks.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        connectivityManager.requestNetwork(builder.build(), this.networkCallback)
                    } else {
                        connectivityManager.registerNetworkCallback(builder.build(), this.networkCallback)
                    }
                }
            } else {
                if (this.connectivityReceiver != null) {
                    val filter = IntentFilter()
                    filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
                    LetsApplication.getContext().registerReceiver(this.connectivityReceiver, filter)
                }
            }
        } catch (e: Exception) {
            Logger2.instance.log(
                AppLogger.instance.formatTryCatch(
                    "NetworkListenerHelper start",
                    e.message.toString()
                )
            )
        }
    }

    /**
     * Mirrors startListening: clears isStarted first, then unregisters whichever of the callback
     * or receiver init created.
     */
    fun stopListening() {
        try {
            if (!this.isStarted) return
            this.isStarted = false

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                networkCallback?.let {
                    connectivityManager.unregisterNetworkCallback(it)
                }
            } else {
                if (connectivityReceiver != null) {
                    LetsApplication.getContext().unregisterReceiver(this.connectivityReceiver)
                }
            }
        } catch (e: Exception) {
            Logger2.instance.log(
                AppLogger.instance.formatTryCatch(
                    "NetworkListenerHelper stop",
                    e.message.toString()
                )
            )
        }
    }

    /**
     * Returns the active network and whether one is connected; below Lollipop the network is
     * always null and only the connected flag carries information.
     */
    private fun findActiveNetwork(): Pair<Network?, Boolean> {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            var network: Network? = null
            // From Android M the platform reports the default network directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                network = connectivityManager.activeNetwork
            } else {
                // First connected network that uses Wi-Fi, cellular or Ethernet
                val allNetworks = connectivityManager.allNetworks
                val allNetworksList = allNetworks.toList()
                val streamAllNetworks = allNetworksList.stream()
                val connectedWifiNetwork = streamAllNetworks.filter { it: Network? ->
                    val networkInfo = connectivityManager.getNetworkInfo(it)
                    if (networkInfo?.isConnected == true) {
                        val networkCapabilities = connectivityManager.getNetworkCapabilities(it)
                        if (networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) {
                            return@filter true
                        } else if (networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true) {
                            return@filter true
                        } else if (networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true) {
                            return@filter true
                        } else {
                            return@filter false
                        }
                    } else {
                        return@filter false
                    }
                }.findFirst()
                network = connectedWifiNetwork.orElse(null)
            }
            // The flag is true exactly when a network was found.
            return Pair(network, network != null)
        } else {
            val isConnected = connectivityManager.getActiveNetworkInfo()?.isConnected == true
            return Pair(
                null,
                isConnected
            )
        }
    }

    /**
     * Emits currentNetworkState once the inner reload completes its onNext, which after
     * notifyNetworkChanged equals the freshly computed state whether or not it changed.
     */
    fun getNetworkStateAsync(): Observable<NetworkState> {
        return Observable.create<NetworkState> { emitter ->
            DebugLog.log("NetworkListenerHelper", "reloadNetworkStateAsync call by getNetworkState")
            // The inner subscription is made inside this emitter's block, so both reads happen on
            // io threads.
            val observable = reloadNetwork(null, null, true)
            observable?.subscribe({
                emitter.onNext(currentNetworkState)
                emitter.onComplete()
            }, { throwable ->
                emitter.onError(throwable as Throwable)
            })
        }
            .subscribeOn(Schedulers.io())
            .doOnDispose {
            }
            .doFinally {
            }
            .doAfterTerminate {
            }
    }

    /**
     * Every access goes through the lazy holder, so the system service is resolved once.
     */
    private val connectivityManager: ConnectivityManager
        get() {
            return connectivityManagerLazy.value
        }

    companion object {
        @Volatile
        private var instance: NetworkListenerHelper? = null

        /**
         * Double-checked locking: the volatile read skips the lock once the instance exists, and
         * the second null check stops two threads racing in from each creating one.
         */
        fun getInstance(): NetworkListenerHelper {
            if (instance == null) {
                synchronized(NetworkListenerHelper::class.java) {
                    if (instance == null) {
                        instance = NetworkListenerHelper()
                    }
                }
            }
            return instance!!
        }
    }

    /**
     * Mutable snapshot of connectivity; a null isVPNConnected means the VPN state could not be
     * determined, and defaults describe a disconnected device with no transports.
     */
    data class NetworkState(
        var isConnected: Boolean = false,
        var isVPNConnected: Boolean? = null,
        var network: Network? = null,
        var currentNetworkTypes: MutableList<String?> = mutableListOf<String?>(),
        var isActiveNetworkMetered: Boolean = false,
        var isDefaultNetworkActive: Boolean = false
    ) {
        /**
         * The type list is serialised with Gson, so a Wi-Fi state logs as
         * currentNetworkTypes=["TYPE_WIFI"].
         */
        override fun toString(): kotlin.String {
            return "[isConnected=" + isConnected +
                    ", isVPNConnected=" + isVPNConnected +
                    ", currentNetworkTypes=" + Gson().toJson(currentNetworkTypes) +
                    ", isActiveNetworkMetered=" + isActiveNetworkMetered +
                    ", isDefaultNetworkActive=" + isDefaultNetworkActive +
                    ", network=" + network + "]"

        }
    }

}
