/*
 * Carries one redirect URL; as a plain class it compares by identity.
 */
package account.repository

class RedirectUrlValue(val redirectUrl: String)
