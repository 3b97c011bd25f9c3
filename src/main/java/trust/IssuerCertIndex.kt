/*
 * Groups CA certificates by subject name once, at construction, and then serves OkHttp's
 * TrustRootIndex lookups. A lookup takes the set whose subject equals the certificate's issuer and
 * returns the first candidate whose public key verifies the certificate's signature. The map is
 * not changed after init, and equality and hashing depend only on it.
 */
package trust

import java.security.cert.X509Certificate
import javax.security.auth.x500.X500Principal
import okhttp3.internal.tls.TrustRootIndex

/** A simple index that can find the issuer for a certificate from a list of candidates.  */

class IssuerCertIndex(vararg caCerts: X509Certificate) : TrustRootIndex {
    /** A map from subjects to certificates.  */

    val issuerIndex: Map<X500Principal, Set<X509Certificate>>

    init {
        val issuerIndex = mutableMapOf<X500Principal, MutableSet<X509Certificate>>()
        for (caCert in caCerts) {
            val subject = caCert.subjectX500Principal
            // CAs that share a subject go into one set, and equal certificates collapse to one
            // entry.
            issuerIndex.getOrPut(subject) { mutableSetOf() }.add(caCert)
        }

        this.issuerIndex = issuerIndex
    }

    override fun findByIssuerAndSignature(cert: X509Certificate): X509Certificate? {
        val issuer = cert.issuerX500Principal
        val candidates = issuerIndex[issuer] ?: return null
        for (candidate in candidates) {
            // A failed verify is swallowed, and the loop tries the next candidate with the same
            // subject.
            try {
                cert.verify(candidate.publicKey)
                return candidate
            } catch (_: Exception) {
            }
        }
        return null
    }

    override fun equals(other: Any?): Boolean {
        return other === this || (other is IssuerCertIndex) && other.issuerIndex == issuerIndex
    }

    override fun hashCode(): Int = issuerIndex.hashCode()
}
