package trust

import platform.PlatformTrustProvider
import java.security.cert.Certificate
import javax.net.ssl.X509TrustManager

abstract class TrustedCertificateCleaner {
    /** Returns a cleaned chain for `chain`.  */
    abstract fun cleanChain(chain: List<Certificate>, hostname: String): List<Certificate>

    companion object {
        /** Builds the cleaner that the current platform provides for [trustManager]. */
        fun create(trustManager: X509TrustManager): TrustedCertificateCleaner {
            // The cleaner's kind depends on whichever platform trust engine is active at call
            // time.
            return PlatformTrustProvider.instance.trustEngine().createCleaner(trustManager)
        }
    }
}
