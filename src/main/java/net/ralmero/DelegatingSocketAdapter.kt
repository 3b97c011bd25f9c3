/*
 * Implements OkHttp's SocketAdapter on top of a lazily built delegate. matchesSocket only asks the
 * factory. The TLS methods go through findDelegate, which returns null, so getSelectedProtocol
 * yields null and configureTlsExtensions is skipped until a delegate exists.
 */
package net.ralmero

import javax.net.ssl.SSLSocket
import okhttp3.Protocol
import okhttp3.internal.platform.android.SocketAdapter

/**
 * Delegates to the [SocketAdapter] that [socketAdapterFactory] creates, through
 * [Factory.createAdapter], for the first SSL socket the factory applies to.
 */
class DelegatingSocketAdapter(private val socketAdapterFactory: Factory) : SocketAdapter {
    override fun matchesSocket(sslSocket: SSLSocket): Boolean {
        return socketAdapterFactory.isApplicable(sslSocket)
    }

    override fun getSelectedProtocol(sslSocket: SSLSocket): String? {
        return findDelegate(sslSocket)?.getSelectedProtocol(sslSocket)
    }

    /**
     * Reports support unconditionally; per-socket fit comes from matchesSocket.
     */
    override fun isSupported(): Boolean {
        return true
    }

    override fun configureTlsExtensions(sslSocket: SSLSocket, hostname: String?, protocols: List<@JvmSuppressWildcards Protocol>) {
        findDelegate(sslSocket)?.configureTlsExtensions(sslSocket, hostname, protocols)
    }

    @Synchronized private fun findDelegate(socket: SSLSocket): SocketAdapter? {
        // Builds a delegate only when none is cached and the socket qualifies, and runs under a
        // lock so concurrent calls build one. If createAdapter returns null, the next call tries
        // again. Once a delegate is set, it is returned for every later socket.
        if (null == delegate && socketAdapterFactory.isApplicable(socket)) {
            delegate = socketAdapterFactory.createAdapter(socket)
        }
        return delegate
    }

    private var delegate: SocketAdapter? = null

    interface Factory {
        fun createAdapter(sslSocket: SSLSocket): SocketAdapter?
        fun isApplicable(sslSocket: SSLSocket): Boolean
    }
}
