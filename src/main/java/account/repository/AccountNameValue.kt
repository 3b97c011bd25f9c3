/*
 * Carries one account name as a single typed value object.
 */
package account.repository

class AccountNameValue(val accountName: String)
