package prelogin

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.pages.BasePageFragment
import world.letsgo.booster.android.R
import world.letsgo.booster.android.pages.accountmanager.login.UserLoginActivity

/**
 * Shown when this device is not logged in to an account (after logging out or deleting the
 * account): the way to log in or register, which both happen on the login screen.
 */
class PreLoginFragment : BasePageFragment() {

    override fun getLogTag(): String = "account-prelogin"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_pre_login, container, false)

    override fun initView(view: View, savedInstanceState: Bundle?) {
        view.findViewById<View>(R.id.pre_login_back)?.setOnClickListener { requireActivity().finish() }
        view.findViewById<View>(R.id.pre_login_button)?.setOnClickListener { openLogin() }
    }

    private fun openLogin() {
        val context = requireContext()
        val intent = Intent(context, UserLoginActivity::class.java)
        // Launch failures are ignored, as on the other account screens.
        if (intent.resolveActivity(context.packageManager) != null) {
            try {
                context.startActivity(intent)
            } catch (e: Exception) {
            }
        }
        requireActivity().finish()
    }
}
