package app.account

/**
 * Description:
 *
 *
 * This class is used to encapsulate a redirectUrl.
 *
 */
class RedirectResponse(val redirectUrl: String)
