package account.repository

/**
 * Result of a call whose response carries nothing but its status code.
 */
class EmptyEvent(val statusCode: Int)
