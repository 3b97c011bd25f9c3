package model

/**
 * The outcome of one unconsumed-purchase check in GooglePayManager: whether the consume succeeded,
 * the time from the server's verification result (seconds), and how many unconsumed purchases the
 * query found.
 */
data class PayResult(val success: Boolean, val value: Long?, val count: Int?)
