/*
 * Runs the account screen, which holds a login form and a registration form in one view binding;
 * clicks on the toggle views show one form and hide the other. Text watchers recolour each form's
 * submit button when both of its fields are 6 to 20 characters long. The focus handlers in the
 * companion swap each field's icon, hint and error state. Submitting calls a use case from
 * AppContainer and observes the result on the main thread. Success opens the device manager and
 * closes the activity, while failures go to the base page's onError first and then to
 * code-specific dialogs.
 */
package app.account

import analytics2.AnalyticsTracker
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import app.di.AppContainer
import app.pages.BasePageFragment
import app.pages.addTo
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import app.ui.binding.ImageButtonBinding
import app.usecase.PasswordLoginUseCase
import app.usecase.RegisterUseCase
import app.dialog.AppDialogs
import app.util.NotificationDialogs
import app.util.UiHelper
import world.letsgo.booster.android.R
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.data.bean.Account
import world.letsgo.booster.android.exception.BaseException
import world.letsgo.booster.android.pages.devicemanager.DeviceManagerActivity

/**
 * Acts as its own click listener: initView registers every clickable view with this instance, and
 * onClick picks the action by view id, so a view whose id has no branch there does nothing.
 */
class AccountFragment : BasePageFragment(), View.OnClickListener {

    /**
     * Set in onCreateView and cleared in onDestroyView, so it is null outside the view's lifetime;
     * every read goes through ?. or getBinding() for that reason.
     */
    private var binding: ImageButtonBinding? = null

    /**
     * Starts true, so the log tag reads account-login until the register toggle is clicked; only
     * onClick writes it and only getLogTag reads it.
     */
    private var isLoginMode: Boolean = true

    /**
     * Passes the account name under the extra key "AccountName". The start is skipped when no
     * activity resolves the intent, and any exception thrown while starting it is swallowed.
     */
    private fun openDeviceManager(accountName: String?) {
        requireContext().let {
            val intent = Intent(it, DeviceManagerActivity::class.java)
            intent.putExtra("AccountName", accountName)
            if (intent.resolveActivity(it.packageManager) != null) {
                try {
                    it.startActivity(intent)
                } catch (e: Exception) {
                }
            }
        }
        // Runs whether or not the device manager actually started, so the account screen closes
        // after every successful login or registration.
        requireActivity().finish()
    }

    /**
     * forceLogin is false on the normal submit path; only the first button of the code-106 dialog
     * calls this again with true. On error, the base onError gets the first chance. A
     * BaseException with a non-empty message is then dispatched on its code, and anything else
     * goes to a snack bar.
     */
    private fun execAuthLogin(loginName: String, loginPassword: String, forceLogin: Boolean) {
        // The result is observed on the main thread because both callbacks touch views and show
        // dialogs; addTo(autoDisposable) ties the subscription to the page so it is dropped with
        // it.
        AppContainer.getInstance().loginUseCase
            .execute(PasswordLoginUseCase.RequestValues(loginName, loginPassword, forceLogin))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ value ->
                openDeviceManager(value.accountName) // 执行跳转到指定页面
            }, { error ->
                val isHandled = onError(error, false) { }
                // onError(error, false) returns whether the base page dealt with the error; only
                // an unhandled error reaches the code switch below.
                if (!isHandled) {
                    if (error is BaseException) {
                        if (!error.message.isNullOrEmpty()) {
                            // Codes -12, 103, 104 and 106 each have their own branch; any other
                            // code shows the generic login dialog with the server message.
                            when (error.code) {
                                -12 -> {
                                    // For -12 the error is handed back to onError with true plus a
                                    // retry lambda that repeats this login with the same name,
                                    // password and forceLogin value.
                                    onError(error, true) {
                                        execAuthLogin(loginName, loginPassword, forceLogin)
                                    }
                                }
                                104 -> {
                                    // In this dialog the first button's action is empty and the
                                    // second button opens the help link built below.
                                    AppDialogs.showConfirmDialog(
                                        getString(R.string.Q1),
                                        error.message!!,
                                        getString(R.string.Y),
                                        false,
                                        {

                                        },
                                        getString(R.string.Z),
                                        false,
                                        { // 打开账号异常帮助链接
                                            // The link is built from a string resource in which a
                                            // fixed host substring is replaced case-insensitively
                                            // by the stored external_link preference; a null
                                            // preference becomes "", which simply deletes that
                                            // substring.
                                            val exceptionUrl = requireContext().getString(R.string.R5)
                                            val externalLink =
                                                LetsApplication.preferences.getString("external_link", "")
                                            val intentUrl =
                                                exceptionUrl.replace("intercom.help", externalLink ?: "", true)
                                            val context = requireContext()
                                            val uri = Uri.parse(intentUrl)
                                            // The link is opened only when gid is non-zero or the
                                            // scheme lacks the custom scheme. For example, gid 0
                                            // with a custom-scheme URI does nothing, while gid 0
                                            // with an https URI still opens a viewer.
                                            if (LetsApplication.instance.gid != 0L || uri.scheme?.contains("letsvpn2") != true) {
                                                // A custom-scheme URI whose host starts with "cs"
                                                // goes to the customer-service screen, carrying its
                                                // "message" query parameter, which may be null.
                                                // Every other URI is sent as ACTION_VIEW.
                                                if (uri.scheme?.startsWith("letsvpn2", ignoreCase = true) == true
                                                    && uri.host?.startsWith("cs", ignoreCase = true) == true
                                                ) {
                                                    NotificationDialogs.openCustomerService(
                                                        context,
                                                        uri.getQueryParameter("message")
                                                    )
                                                } else {
                                                    val intent = Intent(Intent.ACTION_VIEW, uri)
                                                    // Checking resolveActivity first avoids starting an
                                                    // intent that nothing handles; the try still
                                                    // swallows failures during the start itself.
                                                    if (intent.resolveActivity(context.packageManager) != null) {
                                                        try {
                                                            context.startActivity(intent)
                                                        } catch (e: Exception) {
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    )
                                }
                                // Unlike the 104 branch, here the first button opens the help link
                                // and the second button's action is empty.
                                103 -> {
                                    AppDialogs.showConfirmDialog(
                                        getString(R.string.B1),
                                        error.message!!,
                                        getString(R.string.Z),
                                        false,
                                        { // 打开设备数量限制帮助链接
                                            val externalLink =
                                                LetsApplication.preferences.getString("external_link", "")
                                            // Built the same way as the 104 link, from a different
                                            // resource: the fixed host substring is replaced by
                                            // external_link, or removed when that preference is
                                            // null.
                                            val equipmentLimitUrl = requireContext().getString(R.string.S5)
                                            val helpUrl =
                                                equipmentLimitUrl.replace("intercom.help", externalLink ?: "", true)
                                            val context = requireContext()
                                            val uri = Uri.parse(helpUrl)
                                            // Same gate as above: with gid 0, a URI in the custom
                                            // scheme is ignored.
                                            if (LetsApplication.instance.gid != 0L || uri.scheme?.contains("letsvpn2") != true) {
                                                if (uri.scheme?.startsWith("letsvpn2", ignoreCase = true) == true
                                                    && uri.host?.startsWith("cs", ignoreCase = true) == true
                                                ) {
                                                    NotificationDialogs.openCustomerService(
                                                        context,
                                                        uri.getQueryParameter("message")
                                                    )
                                                } else {
                                                    val intent = Intent(Intent.ACTION_VIEW, uri)
                                                    if (intent.resolveActivity(context.packageManager) != null) {
                                                        try {
                                                            context.startActivity(intent)
                                                        } catch (e: Exception) {
                                                        }
                                                    }
                                                }
                                            }
                                        },
                                        getString(R.string.R),
                                        false,
                                        {}
                                    )
                                }
                                // The first button repeats the login with forceLogin = true, which
                                // is the only way that flag becomes true; the second button's
                                // action is empty.
                                106 -> {
                                    AppDialogs.showConfirmDialog(
                                        getString(R.string.Q1),
                                        error.message!!,
                                        getString(R.string.d0),
                                        false,
                                        { //强制登录
                                            execAuthLogin(loginName, loginPassword, true)
                                        },
                                        getString(R.string.N),
                                        false,
                                        {}
                                    )
                                }
                                else -> showAuthDialog(true, error.message)
                            }
                        } else showSnackBar(error)
                    } else showSnackBar(error)
                }
            })
            .addTo(autoDisposable)
    }

    /**
     * Mirrors execAuthLogin for registration, but only code -12 gets special handling; every other
     * BaseException with a message shows the dialog in register mode (isLogin = false).
     */
    private fun execAuthRegister(loginName: String, loginPassword: String) {
        // The subscription is wrapped in an RxJava 3 Disposable whose action disposes it, so the
        // same addTo(autoDisposable) used by the login path applies here.
        AppContainer.getInstance().registerUseCase
            .execute(RegisterUseCase.RequestValues(loginName, loginPassword))
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe({
                //执行跳转到指定页面
                openDeviceManager(it.accountName)
            }, { error ->
                val isHandled = onError(error, false) { }
                // As in login: the base onError decides first, and the code switch runs only when
                // it reports the error as unhandled.
                if (!isHandled) {
                    if (error is BaseException) {
                        if (!error.message.isNullOrEmpty()) {
                            when (error.code) {
                                -12 -> {
                                    // The retry lambda re-runs registration with the same name and
                                    // password.
                                    onError(error, true) {
                                        execAuthRegister(loginName, loginPassword)
                                    }
                                }
                                else -> showAuthDialog(false, error.message)
                            }
                        } else showSnackBar(error)
                    } else showSnackBar(error)
                }
            })
            .let { Disposable.fromAction(it::dispose) }
            .addTo(autoDisposable)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment framework adds the returned root to the
        // container itself.
        binding = ImageButtonBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the reference after the view is destroyed keeps the fragment from holding dead
        // views; later callbacks see null and skip their view work.
        binding = null
    }

    /**
     * Registers click routing first, then input watchers and focus handlers for all four fields,
     * and finally renders the register tip text.
     */
    override fun initView(view: View, savedInstanceState: Bundle?) {
        // UI初始化 点击事件等
        binding?.run {
            // This is the binding's top-level button; inside footerPanel.run below, the bare name
            // button resolves to the footer's own button because the innermost receiver wins.
            button.setOnClickListener(this@AccountFragment)
            UiHelper.setRippleBackground(button)
            toolbarPanel.run {
                messageText.setOnClickListener(this@AccountFragment)
                loginButton.setOnClickListener(this@AccountFragment)
            }
            footerPanel.run {
                firstTextView.setOnClickListener(this@AccountFragment)
                // Resolves to footerPanel.button, the register submit view that onClick matches by
                // its id.
                button.setOnClickListener(this@AccountFragment)
                secondTextView.setOnClickListener(this@AccountFragment)
            }
        }

        binding?.run {
            toolbarPanel.run {
                // Note the argument order in the focus listener: onLoginPasswordFocusChange takes
                // the edit text first and the fragment second, whereas the other three handlers
                // take the fragment first.
                passwordEdit.apply {
                    // 监听输入框内容变化
                    this.addTextChangedListener(object : TextWatcher {
                        override fun beforeTextChanged(
                            s: CharSequence?,
                            start: Int,
                            count: Int,
                            after: Int
                        ) {
                        }

                        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                            // The button takes colour f only when both login fields are 6 to 20
                            // characters long, otherwise colour c. For example, a 6-character name
                            // with a 5-character password gives c. If the binding is gone, the
                            // other field's text turns into the string "null" (length 4), so the
                            // check fails.
                            if (s.toString().length in 6..20 && getBinding()?.toolbarPanel?.usernameEdit?.text.toString().length in 6..20) {
                                getBinding()?.toolbarPanel?.loginButton?.setBackgroundColor(
                                    ContextCompat.getColor(this@AccountFragment.requireContext(), R.color.f)
                                )
                            } else {
                                getBinding()?.toolbarPanel?.loginButton?.setBackgroundColor(
                                    ContextCompat.getColor(this@AccountFragment.requireContext(), R.color.c)
                                )
                            }
                        }

                        override fun afterTextChanged(s: Editable?) {

                        }
                    })
                    // 监听焦点改变
                    this.setOnFocusChangeListener { v, hasFocus ->
                        onLoginPasswordFocusChange(this, this@AccountFragment, v, hasFocus)
                    }
                }
            }
            toolbarPanel.run {
                usernameEdit.apply {
                    // 监听输入框内容变化
                    this.addTextChangedListener(object : TextWatcher {
                        override fun beforeTextChanged(
                            s: CharSequence?,
                            start: Int,
                            count: Int,
                            after: Int
                        ) {
                        }

                        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                            // Same rule as the password watcher, seen from the username side, so
                            // typing in either field re-evaluates the button.
                            if (s.toString().length in 6..20 && getBinding()?.toolbarPanel?.passwordEdit?.text.toString().length in 6..20) {
                                getBinding()?.toolbarPanel?.loginButton?.setBackgroundColor(
                                    ContextCompat.getColor(this@AccountFragment.requireContext(), R.color.f)
                                )
                            } else {
                                getBinding()?.toolbarPanel?.loginButton?.setBackgroundColor(
                                    ContextCompat.getColor(this@AccountFragment.requireContext(), R.color.c)
                                )
                            }
                        }

                        override fun afterTextChanged(s: Editable?) {

                        }
                    })
                    // 监听焦点改变
                    this.setOnFocusChangeListener { v, hasFocus ->
                        onLoginNameFocusChange(this@AccountFragment, this, v, hasFocus)
                    }
                }
            }
            footerPanel.run {
                secondEditText.apply {
                    // 监听输入框内容变化
                    this.addTextChangedListener(object : TextWatcher {
                        override fun beforeTextChanged(
                            s: CharSequence?,
                            start: Int,
                            count: Int,
                            after: Int
                        ) {
                        }

                        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                            // Recolours the register button using the same 6..20 rule for the
                            // register password and the register name.
                            if (s.toString().length in 6..20 && getBinding()?.footerPanel?.firstEditText?.text.toString().length in 6..20) {
                                getBinding()?.footerPanel?.button?.setBackgroundColor(
                                    ContextCompat.getColor(this@AccountFragment.requireContext(), R.color.f)
                                )
                            } else {
                                getBinding()?.footerPanel?.button?.setBackgroundColor(
                                    ContextCompat.getColor(this@AccountFragment.requireContext(), R.color.c)
                                )
                            }
                        }

                        override fun afterTextChanged(s: Editable?) {

                        }
                    })
                    // 监听焦点改变
                    this.setOnFocusChangeListener { v, hasFocus ->
                        onRegisterPasswordFocusChange(this@AccountFragment, this, v, hasFocus)
                    }
                }
            }

            footerPanel.run {
                firstEditText.apply {
                    // 监听输入框内容变化
                    this.addTextChangedListener(object : TextWatcher {
                        override fun beforeTextChanged(
                            s: CharSequence?,
                            start: Int,
                            count: Int,
                            after: Int
                        ) {
                        }

                        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                            // Counterpart watcher on the register name; both watchers are needed
                            // because the button state depends on both fields.
                            if (s.toString().length in 6..20 && getBinding()?.footerPanel?.secondEditText?.text.toString().length in 6..20) {
                                getBinding()?.footerPanel?.button?.setBackgroundColor(
                                    ContextCompat.getColor(this@AccountFragment.requireContext(), R.color.f)
                                )
                            } else {
                                getBinding()?.footerPanel?.button?.setBackgroundColor(
                                    ContextCompat.getColor(this@AccountFragment.requireContext(), R.color.c)
                                )
                            }
                        }

                        override fun afterTextChanged(s: Editable?) {

                        }
                    })
                    // 监听焦点改变
                    this.setOnFocusChangeListener { v, hasFocus ->
                        onRegisterNameFocusChange(this@AccountFragment, this, v, hasFocus)
                    }
                }
            }
        }

        // The second string is wrapped in a font tag, so after fromHtml only that part shows in
        // the given colour after the first string.
        val registerTip =
            "${requireContext().getString(R.string.k4)} <font color='#2686EA'>" + "${requireContext().getString(R.string.j4)}</font>"
        binding?.footerPanel?.secondTextView?.text = UiHelper.fromHtml(registerTip)
    }

    /**
     * The title is B1 in login mode and M1 in register mode, and the same string serves as the
     * message when the server message is null. Only one button is shown, because the second label
     * is null.
     */
    private fun showAuthDialog(isLogin: Boolean, message: String?) {
        requireContext().let {
            val title =
                if (isLogin) it.getString(R.string.B1) else it.getString(R.string.M1)
            AppDialogs.showConfirmDialog(
                title,
                message
                    ?: if (isLogin) it.getString(R.string.B1) else it.getString(R.string.M1),
                it.getString(R.string.j0),
                false,
                {},
                null,
                false,
                {}
            )
        }
    }

    /**
     * Shown before login for users who have not purchased; the second button goes on with a normal
     * login, and the first button's action is empty.
     */
    private fun showLoginSureDialog(username: String, password: String) {
        requireContext().let {
            AppDialogs.showConfirmDialog(
                it.getString(R.string.D1),
                it.getString(R.string.O0),
                it.getString(R.string.N),
                false,
                {},
                it.getString(R.string.e0),
                false,
                {
                    execAuthLogin(username, password, false)
                })
        }
    }

    /**
     * Gives the watchers and the companion focus handlers the current, possibly null, binding
     * rather than a reference captured when the view was created.
     */
    private fun getBinding(): ImageButtonBinding? = binding

    /**
     * All four focus handlers follow one pattern. Gaining focus sets the focused icon, colour p, a
     * hint extended with g4, style b and no error. Losing focus marks the field in error only when
     * it is non-empty and its length is outside 6..20.
     */
    companion object {

        fun onLoginNameFocusChange(
            loginPasswordFragment: AccountFragment,
            loginNameEt: AppCompatEditText,
            view: View?,
            hasFocus: Boolean
        ) {
            // Focus gained: the field is styled as active no matter what it already contains.
            if (hasFocus) {
                val realLoginImg = ContextCompat.getDrawable(
                    loginPasswordFragment.requireContext(),
                    R.drawable.n0
                )
                // setCompoundDrawables draws with the drawable's own bounds, so without setBounds
                // the icon has zero size and is not shown.
                // 这一步必须要做,否则不会显示.
                realLoginImg?.setBounds(
                    0,
                    0,
                    realLoginImg.minimumWidth,
                    realLoginImg.minimumHeight
                )
                // Only the start (left) drawable is set; passing null for the other three clears
                // any drawables on those sides.
                loginNameEt.setCompoundDrawables(realLoginImg, null, null, null)
                loginNameEt.setTextColor(
                    ContextCompat.getColor(
                        loginPasswordFragment.requireContext(),
                        R.color.p
                    )
                )
                loginPasswordFragment.getBinding()?.toolbarPanel?.usernameLayout?.apply {
                    // The hint is the base label h4 followed by g4; the focus-lost branch restores
                    // plain h4, or L2 when the field is in error.
                    this.hint =
                        loginPasswordFragment.requireContext().getString(R.string.h4) +
                            loginPasswordFragment.requireContext().getString(R.string.g4)
                    this.setHintTextAppearance(R.style.b)
                    this.isErrorEnabled = false
                }
            } else {
                // 内容为空时不显示错误状态
                val imgLogo = if (!loginNameEt.text.isNullOrEmpty()
                    && loginNameEt.text.toString().length !in 6..20
                ) {
                    // 错误状态
                    val errorPic = ContextCompat.getDrawable(
                        loginPasswordFragment.requireContext(),
                        R.drawable.o0
                    )
                    // Worked cases: "abc" (length 3) or 21 characters land here; "" and "abcdefgh"
                    // (length 8) take the normal branch, so an empty field never shows an error.
                    loginPasswordFragment.getBinding()?.toolbarPanel?.usernameLayout?.apply {
                        this.setHintTextAppearance(R.style.d)
                        this.hint =
                            loginPasswordFragment.requireContext().getString(R.string.L2)
                        // A blank but non-null error switches the layout into its error state
                        // without showing readable message text.
                        this.error = "  "
                    }
                    loginNameEt.setTextColor(
                        ContextCompat.getColor(
                            loginPasswordFragment.requireContext(),
                            R.color.r
                        )
                    )
                    errorPic
                } else {
                    // 正常状态
                    val normalPic = ContextCompat.getDrawable(
                        loginPasswordFragment.requireContext(),
                        R.drawable.p0
                    )
                    loginPasswordFragment.getBinding()?.toolbarPanel?.usernameLayout?.apply {
                        this.hint =
                            loginPasswordFragment.requireContext().getString(R.string.h4)
                        this.isErrorEnabled = false
                    }
                    normalPic
                }
                // Bounds are set once here after either branch picks its drawable, so both the
                // error and the normal icon are sized.
                imgLogo?.setBounds(0, 0, imgLogo.minimumWidth, imgLogo.minimumHeight)
                loginNameEt.setCompoundDrawables(imgLogo, null, null, null)
            }
        }

        /**
         * Same logic as onLoginNameFocusChange, applied to the register name field and
         * footerPanel.firstInputLayout; it uses the same n0/o0/p0 drawables and the same h4 hint.
         */
        fun onRegisterNameFocusChange(
            registerPasswordFragment: AccountFragment,
            loginNameEt: AppCompatEditText,
            view: View?,
            hasFocus: Boolean
        ) {
            if (hasFocus) {
                val realLoginImg = ContextCompat.getDrawable(
                    registerPasswordFragment.requireContext(),
                    R.drawable.n0
                )
                // 这一步必须要做,否则不会显示.
                realLoginImg?.setBounds(
                    0,
                    0,
                    realLoginImg.minimumWidth,
                    realLoginImg.minimumHeight
                )
                loginNameEt.setCompoundDrawables(realLoginImg, null, null, null)
                loginNameEt.setTextColor(
                    ContextCompat.getColor(
                        registerPasswordFragment.requireContext(),
                        R.color.p
                    )
                )
                // The focused hint here is also h4 plus g4, with the register form's layout as the
                // target.
                registerPasswordFragment.getBinding()?.footerPanel?.firstInputLayout?.apply {
                    this.hint =
                        registerPasswordFragment.requireContext().getString(R.string.h4) +
                            registerPasswordFragment.requireContext().getString(R.string.g4)
                    this.setHintTextAppearance(R.style.b)
                    this.isErrorEnabled = false
                }
            } else {
                val imgLogo = if (!loginNameEt.text.isNullOrEmpty()
                    && loginNameEt.text.toString().length !in 6..20
                ) {
                    // 错误状态
                    val errorPic = ContextCompat.getDrawable(
                        registerPasswordFragment.requireContext(),
                        R.drawable.o0
                    )
                    // Error state for the register name: style d, hint L2, blank error text; the
                    // text colour r is set just below.
                    registerPasswordFragment.getBinding()?.footerPanel?.firstInputLayout?.apply {
                        this.setHintTextAppearance(R.style.d)
                        this.hint =
                            registerPasswordFragment.requireContext().getString(R.string.L2)
                        this.error = "  "
                    }
                    loginNameEt.setTextColor(
                        ContextCompat.getColor(
                            registerPasswordFragment.requireContext(),
                            R.color.r
                        )
                    )
                    errorPic
                } else {
                    // 正常状态
                    val normalPic = ContextCompat.getDrawable(
                        registerPasswordFragment.requireContext(),
                        R.drawable.p0
                    )
                    registerPasswordFragment.getBinding()?.footerPanel?.firstInputLayout?.apply {
                        this.hint =
                            registerPasswordFragment.requireContext().getString(R.string.h4)
                        this.isErrorEnabled = false
                    }
                    normalPic
                }
                imgLogo?.setBounds(0, 0, imgLogo.minimumWidth, imgLogo.minimumHeight)
                loginNameEt.setCompoundDrawables(imgLogo, null, null, null)
            }
        }

        /**
         * Password version of the focus handler for the register form: it uses the j0/k0/l0
         * drawables and the i4 hint instead of the name field's n0/o0/p0 and h4.
         */
        fun onRegisterPasswordFocusChange(
            registerPasswordFragment: AccountFragment,
            registerPasswordEt: AppCompatEditText,
            view: View?,
            hasFocus: Boolean
        ) {
            if (hasFocus) {
                val realLoginImg = ContextCompat.getDrawable(
                    registerPasswordFragment.requireContext(),
                    R.drawable.j0
                )
                // 这一步必须要做,否则不会显示.
                realLoginImg?.setBounds(
                    0,
                    0,
                    realLoginImg.minimumWidth,
                    realLoginImg.minimumHeight
                )
                registerPasswordEt.setCompoundDrawables(realLoginImg, null, null, null)

                registerPasswordEt.setTextColor(
                    ContextCompat.getColor(
                        registerPasswordFragment.requireContext(),
                        R.color.p
                    )
                )

                // The password hint on focus is i4 followed by g4.
                registerPasswordFragment.getBinding()?.footerPanel?.secondInputLayout?.apply {
                    this.hint =
                        registerPasswordFragment.requireContext().getString(R.string.i4) +
                            registerPasswordFragment.requireContext().getString(R.string.g4)
                    this.setHintTextAppearance(R.style.b)
                    this.isErrorEnabled = false
                }

            } else {
                val imgLock = if (!registerPasswordEt.text.isNullOrEmpty()
                    && registerPasswordEt.text.toString().length !in 6..20
                ) {
                    // 错误状态
                    val errorPic = ContextCompat.getDrawable(
                        registerPasswordFragment.requireContext(),
                        R.drawable.k0
                    )
                    // Shown only when the password is non-empty and shorter than 6 or longer than
                    // 20 characters.
                    registerPasswordFragment.getBinding()?.footerPanel?.secondInputLayout?.apply {
                        this.setHintTextAppearance(R.style.d)
                        this.hint =
                            registerPasswordFragment.requireContext().getString(R.string.L2)
                        this.error = "  "
                    }

                    registerPasswordEt.setTextColor(
                        ContextCompat.getColor(
                            registerPasswordFragment.requireContext(),
                            R.color.r
                        )
                    )
                    errorPic
                } else {
                    // 正常状态
                    val normalPic = ContextCompat.getDrawable(
                        registerPasswordFragment.requireContext(),
                        R.drawable.l0
                    )
                    registerPasswordFragment.getBinding()?.footerPanel?.secondInputLayout?.apply {
                        this.hint =
                            registerPasswordFragment.requireContext().getString(R.string.i4)
                        this.isErrorEnabled = false
                    }
                    normalPic
                }
                // Sizing the chosen lock icon is required for setCompoundDrawables to show it, as
                // noted in the focused branch.
                imgLock?.setBounds(0, 0, imgLock.minimumWidth, imgLock.minimumHeight)
                registerPasswordEt.setCompoundDrawables(imgLock, null, null, null)
            }
        }


        /**
         * Login password handler. Unlike the other three, its focused branch sets the drawable and
         * text colour only inside realLoginImg?.let, so if the drawable fails to load, the colour
         * is left unchanged as well.
         */
        fun onLoginPasswordFocusChange(
            loginPasswordEt: AppCompatEditText,
            loginPasswordFragment: AccountFragment,
            view: View?,
            hasFocus: Boolean
        ) {
            if (hasFocus) {
                val realLoginImg = ContextCompat.getDrawable(
                    loginPasswordFragment.requireContext(),
                    R.drawable.j0
                )
                // 这一步必须要做,否则不会显示.
                realLoginImg?.let {
                    it.setBounds(
                        0,
                        0,
                        realLoginImg.minimumWidth,
                        realLoginImg.minimumHeight
                    )
                    loginPasswordEt.setCompoundDrawables(realLoginImg, null, null, null)
                    loginPasswordEt.setTextColor(
                        ContextCompat.getColor(
                            loginPasswordFragment.requireContext(),
                            R.color.p
                        )
                    )
                }

                // This hint update sits outside the let, so it runs even when the drawable is
                // null.
                loginPasswordFragment.getBinding()?.toolbarPanel?.passwordLayout?.apply {
                    this.hint =
                        loginPasswordFragment.requireContext().getString(R.string.i4) +
                            loginPasswordFragment.requireContext().getString(R.string.g4)
                    this.setHintTextAppearance(R.style.b)
                    this.isErrorEnabled = false
                }
            } else {
                val imgLock = if (!loginPasswordEt.text.isNullOrEmpty() &&
                    loginPasswordEt.text.toString().length !in 6..20
                ) {
                    // 错误状态
                    val errorPic = ContextCompat.getDrawable(
                        loginPasswordFragment.requireContext(),
                        R.drawable.k0
                    )
                    // Error state for the login password: style d, hint L2 and a blank error,
                    // matching the other handlers.
                    loginPasswordFragment.getBinding()?.toolbarPanel?.passwordLayout?.apply {
                        this.setHintTextAppearance(R.style.d)
                        this.hint =
                            loginPasswordFragment.requireContext().getString(R.string.L2)
                        this.error = "  "
                    }

                    loginPasswordEt.setTextColor(
                        ContextCompat.getColor(
                            loginPasswordFragment.requireContext(),
                            R.color.r
                        )
                    )
                    errorPic
                } else {
                    // 正常状态
                    val normalPic = ContextCompat.getDrawable(
                        loginPasswordFragment.requireContext(),
                        R.drawable.l0
                    )
                    loginPasswordFragment.getBinding()?.toolbarPanel?.passwordLayout?.apply {
                        this.hint =
                            loginPasswordFragment.requireContext().getString(R.string.i4)
                        this.isErrorEnabled = false
                    }
                    normalPic
                }
                // Sized after either branch, for the same reason as in the focused branch.
                imgLock?.setBounds(0, 0, imgLock.minimumWidth, imgLock.minimumHeight)
                loginPasswordEt.setCompoundDrawables(imgLock, null, null, null)
            }
        }
    }

    /**
     * A null view or an unmatched id does nothing.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            // Closes the hosting activity without any login.
            R.id.k0 -> {
                requireActivity().finish() // 关闭当前页面
            }
            // Switches to registration: hides the login form container, shows the footer frame and
            // reports the register screen to analytics.
            R.id.M3 -> {
                isLoginMode = false
                getBinding()?.toolbarPanel?.formContainer?.visibility = View.GONE
                (getBinding()?.footerPanel?.frameLayout)?.run {
                    visibility = View.VISIBLE
                }
                AnalyticsTracker.setCurrentScreen("account-register")
            }
            // Switches back to login; the visibilities are the reverse of the register branch.
            R.id.y3 -> {
                isLoginMode = true
                getBinding()?.toolbarPanel?.formContainer?.visibility = View.VISIBLE
                (getBinding()?.footerPanel?.frameLayout)?.run {
                    visibility = View.GONE
                }
                AnalyticsTracker.setCurrentScreen("account-login")
            }

            R.id.k -> {
                // Clearing focus fires the focus-lost handler of whichever field held focus, so an
                // out-of-range field is marked in error before the checks below.
                getBinding()?.toolbarPanel?.passwordEdit?.clearFocus()
                getBinding()?.toolbarPanel?.usernameEdit?.clearFocus()
                val loginName = getBinding()?.toolbarPanel?.usernameEdit?.text.toString()
                val loginPassword = getBinding()?.toolbarPanel?.passwordEdit?.text.toString()
                // If either field is empty, a snack bar is shown and no request is made.
                if (TextUtils.isEmpty(loginName) || TextUtils.isEmpty(loginPassword)) {
                    showSnackBar(requireContext().getString(R.string.D5))
                } else if (loginName.length !in 6..20 || loginPassword.length !in 6..20) {
                    // If either length is outside 6..20, nothing is sent; the only feedback is the
                    // error state left by the focus handlers.
                    return
                } else {
                    // Both values decide whether a confirmation comes first. For example, not
                    // purchased with a level other than "expired" shows the dialog, while
                    // purchased, or an "expired" level, logs in straight away.
                    val isPurchased = LetsApplication.preferences.getBoolean("had_purchased", false)
                    val accountStatus = Account().userCurrentLevel
                    if (!isPurchased && accountStatus != "expired") {
                        showLoginSureDialog(loginName, loginPassword)
                    } else {
                        execAuthLogin(loginName, loginPassword, false)
                    }
                }
            }

            // Register submit; focus is cleared first for the same reason as in the login branch.
            R.id.o -> {
                getBinding()?.footerPanel?.run {
                    firstEditText.clearFocus()
                    secondEditText.clearFocus()
                }
                val registerName = getBinding()?.footerPanel?.firstEditText?.text.toString()
                val registerPassword = getBinding()?.footerPanel?.secondEditText?.text.toString()
                // Empty fields show the same snack bar as login; lengths outside 6..20 fall
                // through with no action.
                if (TextUtils.isEmpty(registerName) || TextUtils.isEmpty(registerPassword)) {
                    showSnackBar(requireContext().getString(R.string.D5))
                } else if (registerName.length in 6..20 && registerPassword.length in 6..20) {
                    // Registration never shows a confirmation dialog and never sends a force flag.
                    execAuthRegister(registerName, registerPassword)
                }
            }

            R.id.N3 -> {
                // The URL comes straight from a resource; unlike the error dialogs, no
                // external_link replacement is applied.
                val url = requireContext().getString(R.string.c6)
                requireContext().let {
                    val uri = Uri.parse(url)
                    // Same gate as in the dialogs: with gid 0, a URI in the custom scheme opens
                    // nothing.
                    if (LetsApplication.instance.gid != 0L || uri.scheme?.contains("letsvpn2") != true) {
                        if (uri.scheme?.startsWith("letsvpn2", ignoreCase = true) == true) {
                            if (uri.host?.startsWith("cs", ignoreCase = true) == true) {
                                NotificationDialogs.openCustomerService(it, uri.getQueryParameter("message"))
                                // Returning here skips the ACTION_VIEW fallback; a custom-scheme
                                // URI with any other host still falls through to it.
                                return
                            }
                        }
                        // 跳转失败没有什么情况可以处理的，直接 ignore 不用处理
                        val intent = Intent(Intent.ACTION_VIEW, uri)
                        // Nothing is started when no activity can handle the URI.
                        if (intent.resolveActivity(it.packageManager) != null) {
                            try {
                                it.startActivity(intent)
                            } catch (e: Exception) {
                            }
                        }
                    }
                }
            }
        }
    }

    override fun getLogTag(): String {
        // Follows isLoginMode, so the tag changes whenever the login and register forms are
        // swapped.
        return if (isLoginMode) "account-login" else "account-register"
    }

    override fun getContentView(): View? {
        // Returns the content view from the binding, or null after onDestroyView has cleared it.
        return binding?.content
    }
}
