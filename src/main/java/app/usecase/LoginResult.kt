package app.usecase

import org.json.JSONObject

/**
 * The outcome of a device login as LoginUseCase emits it and LoginResultCodec stores it: whether
 * the server accepted the login, the server's error text (if any) and its raw response.
 */
class LoginResult(val isLoginSuccess: Boolean, val toastMessage: String?, val responseJson: JSONObject?)
