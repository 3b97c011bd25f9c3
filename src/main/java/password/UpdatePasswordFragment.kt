/*
 * submit checks the three fields locally, and only when they pass does checkOldPassword fetch the
 * device info and compare its password with the one typed; a match goes on to changePassword. Each
 * network step retries itself through onError's callback with the same arguments. Every
 * subscription is tied to autoDisposable so it ends with the page.
 */
package password

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import app.di.AppContainer
import app.pages.BasePageFragment
import app.pages.addTo
import app.usecase.ChangePasswordUseCase
import app.usecase.DevicesInfoUseCase
import io.reactivex.rxjava3.disposables.Disposable
import world.letsgo.booster.android.R

/**
 * Changes the account's password: the current password, the new one and the new one again. The
 * fields follow the login screen's rule (6 to 20 characters); the current password must be the one
 * the account holds (as GET user reports it), and the new one is sent with ChangePasswordUseCase
 * (PUT user). On success the page closes.
 */
class UpdatePasswordFragment : BasePageFragment() {

    /**
     * Set in initView and cleared in onDestroyView, so they hold the views only while the view
     * exists.
     */
    private var oldPasswordEdit: EditText? = null
    private var newPasswordEdit: EditText? = null
    private var confirmPasswordEdit: EditText? = null

    override fun getLogTag(): String = "account-password"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_update_password, container, false)

    override fun onDestroyView() {
        super.onDestroyView()
        oldPasswordEdit = null
        newPasswordEdit = null
        confirmPasswordEdit = null
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        oldPasswordEdit = view.findViewById(R.id.update_password_old)
        newPasswordEdit = view.findViewById(R.id.update_password_new)
        confirmPasswordEdit = view.findViewById(R.id.update_password_confirm)
        view.findViewById<View>(R.id.update_password_back)?.setOnClickListener { requireActivity().finish() }
        view.findViewById<View>(R.id.update_password_submit)?.setOnClickListener { submit() }
    }

    /**
     * Checks run in order and stop at the first failure: any empty field shows D5, a new password
     * of 5 or 21 characters shows L2 (6 and 20 pass), and a confirmation that differs shows the
     * mismatch message; only then is the server asked.
     */
    private fun submit() {
        val oldPassword = oldPasswordEdit?.text.toString()
        val newPassword = newPasswordEdit?.text.toString()
        val confirmPassword = confirmPasswordEdit?.text.toString()
        if (TextUtils.isEmpty(oldPassword) || TextUtils.isEmpty(newPassword) || TextUtils.isEmpty(confirmPassword)) {
            showSnackBar(requireContext().getString(R.string.D5))
        } else if (newPassword.length !in 6..20) {
            showSnackBar(requireContext().getString(R.string.L2))
        } else if (newPassword != confirmPassword) {
            showSnackBar(requireContext().getString(R.string.account_password_mismatch))
        } else {
            checkOldPassword(oldPassword, newPassword)
        }
    }

    /**
     * The comparison uses devicesInfo.password from the response; a mismatch only shows a message
     * and changes nothing.
     */
    private fun checkOldPassword(oldPassword: String, newPassword: String) {
        AppContainer.getInstance().paymentService
            .execute(DevicesInfoUseCase.RequestValues(true))
            .subscribe({ response ->
                if (response.devicesInfo.password != oldPassword) {
                    showSnackBar(requireContext().getString(R.string.account_password_wrong))
                } else {
                    // The new password is sent only after the current one matched.
                    changePassword(newPassword)
                }
            }, { error ->
                onError(error, true) { checkOldPassword(oldPassword, newPassword) }
            })
            .addTo(autoDisposable)
    }

    /**
     * On success the message is shown before the activity finishes; on error the same new password
     * is retried through onError.
     */
    private fun changePassword(newPassword: String) {
        val disposable = AppContainer.getInstance().settingsService
            .execute(ChangePasswordUseCase.PasswordRequestValues(newPassword))
            .subscribe({
                showSnackBar(requireContext().getString(R.string.account_password_changed))
                requireActivity().finish()
            }, { error ->
                onError(error, true) { changePassword(newPassword) }
            })
        // The subscription is wrapped in a Disposable that disposes it, and autoDisposable holds
        // that wrapper, so clearing autoDisposable cancels a pending change.
        Disposable.fromAction(disposable::dispose).addTo(autoDisposable)
    }
}
