/*
 * Runs a screen that switches between a sign-in form and a sign-up form, checks email and password
 * text as it changes, and sends valid input to the login or register use case. isLoginMode is read
 * from the launching intent and flipped by the toggle clicks, and it picks the visible form, the
 * password strength rule and the reported page name. Field listeners restyle each hint and enable
 * that form's submit view. Submitting may first show a one-time notice dialog, and success fetches
 * device data, opens DeviceManagerActivity and finishes the activity. While resumed, an event bus
 * observer repeats a silent login from the sign-in fields.
 */
package accountauth

import analytics.AnalyticsTracker
import app.binding.ImageButtonPairBinding
import app.core.KeyboardHelper
import app.core.PasswordChecker
import app.core.SupportChat
import app.core.ViewUtils
import app.core2.BaseFragment2
import app.core2.autoDispose
import app.dialog.AppDialogs
import app.dialog.EventBus
import app.jaltabex.LoadingDialogManager
import app.usecase.DeviceUseCase
import app.usecase.LoginUseCase
import app.usecase.RegisterUseCase
import injection.App
import preferences.LoginPreferences
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import com.google.android.material.textfield.TextInputLayout
import java.util.UUID
import world.letsgo.booster.android.R
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.data.bean.Account
import world.letsgo.booster.android.dialog.ApiNotificationManager
import world.letsgo.booster.android.pages.accountmanager.DeviceManagerActivity

/**
 * Implements View.OnClickListener so that a single onClick handles every registered click by view
 * id.
 */
class AccountAuthFragment : app.core2.BaseFragment2(), View.OnClickListener {
    // 登录，注册模式
    private var isLoginMode = true

    /**
     * Non-null only between onCreateView and onDestroyView. Every access goes through safe calls,
     * so callbacks that arrive after the view is torn down do nothing.
     */
    private var binding: ImageButtonPairBinding? = null

    /**
     * Holds the handle returned by EventBus.addObserver in onResume, and onPause passes it back to
     * removeObserver.
     */
    private var deviceId: UUID? = null

    /**
     * Follows isLoginMode, so after a toggle click it returns the other constant.
     */
    override fun getPageName(): String {
        return if (isLoginMode) {
            PAGE_LOGIN
        } else PAGE_REGISTER
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToParent is false because the fragment framework attaches the returned root
        // itself.
        binding = ImageButtonPairBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding lets the view hierarchy be released while the fragment outlives its
        // view. Later safe calls then skip their work.
        binding = null
    }

    override fun initView(
        view: View, savedInstanceState: Bundle?
    ) {
        binding?.let { binding ->
            binding.imageButton.setOnClickListener(this)
            ViewUtils.setupBackIcon(binding.imageButton)
            val intent = requireActivity().intent
            // Defaults to sign-in when the extra is absent, and overwrites isLoginMode each time
            // initView runs.
            isLoginMode = intent.getBooleanExtra("user-select-login-operate", true)
            // Only one of the two form includes is visible at a time. The toggle branches in
            // onClick keep the same pairing.
            binding.firstInclude.fieldsLayout.visibility = if (isLoginMode) View.VISIBLE else View.GONE
            binding.secondInclude.formLayout.visibility = if (isLoginMode) View.GONE else View.VISIBLE

            binding.firstInclude.footerView.setOnClickListener(this)
            // Joins two string resources, wraps the second in a colored font tag and parses the
            // result with ViewUtils.fromHtml.
            binding.firstInclude.footerView.text = ViewUtils.fromHtml(
                requireContext().getString(R.string.y5) + "<font color='#2686EA'>" + requireContext().getString(
                    R.string.t3
                ) + "</font>"
            )
            binding.firstInclude.titleView.setOnClickListener(this)
            binding.secondInclude.helpView.setOnClickListener(this)
            binding.secondInclude.helpView.text = ViewUtils.fromHtml(
                requireContext().getString(R.string.x5) + "<font color='#2686EA'>" + requireContext().getString(
                    R.string.K4
                ) + "</font>"
            )
            binding.secondInclude.titleView.setOnClickListener(this)
            binding.secondInclude.footerView.setOnClickListener(this)
        }

        // Each layout and field pair is wired with a password flag. The same pairs and flags are
        // repeated in updateSubmitButton, onClick and resetField, so changing one pairing here
        // means changing all of them.
        bindFieldValidation(
            binding?.firstInclude?.secondLayout,
            binding?.firstInclude?.firstField,
            true
        )
        bindFieldValidation(binding?.firstInclude?.firstLayout, binding?.firstInclude?.secondField, false)
        bindFieldValidation(
            binding?.secondInclude?.passwordLayout,
            binding?.secondInclude?.emailField,
            true
        )
        bindFieldValidation(binding?.secondInclude?.emailLayout, binding?.secondInclude?.passwordField, false)

        val spanned = ViewUtils.fromHtml(
            requireContext().getString(R.string.M4) + " " + "<font color='#2686EA'>" + requireContext().getString(
                R.string.L4
            ) + "</font>"
        )
        // Unlike the other two links, this text puts a space between the two resources.
        binding?.secondInclude?.footerView?.text = spanned
    }

    /**
     * Returns false when either view is missing, so a torn-down binding always reads as invalid.
     * For a password, the required strength is MEDIUM in sign-in mode or when isPlayBuild is
     * false, and STRONG only for sign-up on a Play build. Otherwise the text is checked as an
     * email. The string template turns a null Editable into the text "null" before the check.
     */
    private fun isFieldValid(
        textInputLayout: TextInputLayout?, editText: AppCompatEditText?,
        password: Boolean
    ): Boolean {
        if (textInputLayout == null || editText == null) {
            return false
        }
        if (password) {
            val strength =
                if (isLoginMode || !LetsApplication.instance().isPlayBuild()) PasswordChecker.PasswordStrength.MEDIUM else PasswordChecker.PasswordStrength.STRONG
            return PasswordChecker.isValidPassword("${editText.text}", strength)
        }
        return PasswordChecker.isValidEmail("${editText.text}")
    }

    // The free-deduct notice is only offered to users who never purchased and are not expired
    private fun canOfferFreeDeduct(): Boolean {
        // A fresh Account is constructed here only to read userCurrentLevel. A missing
        // had_purchased preference counts as not purchased.
        val hadPurchased = LetsApplication.preferences().getBoolean("had_purchased", false)
        val userCurrentLevel = Account().userCurrentLevel
        return !hadPurchased && userCurrentLevel != "expired"
    }

    /**
     * Logs "show", then opens a confirm dialog whose title and body depend on isLogin. The close
     * callback only logs "close". The main callback logs "main" and runs nextFunction, so the
     * request goes ahead only through the main action.
     */
    private fun showFreeDeductDialog(
        isLogin: Boolean, nextFunction: () -> Unit
    ) {
        val eventName = if (isLogin) {
            "user-login-free-deduct"
        } else "user-register-free-deduct"
        AppDialogs.logAppDialogEvent(eventName, "show")

        val title = requireContext().getString(if (isLogin) R.string.V1 else R.string.G4)
        val content = requireContext().getString(if (isLogin) R.string.U0 else R.string.F4)
        AppDialogs.showConfirmDialog(
            title,
            content,
            requireContext().getString(R.string.c0),
            false,
            { AppDialogs.logAppDialogEvent(eventName, "close") },
            false,
            requireContext().getString(R.string.t0),
            false,
            {
                AppDialogs.logAppDialogEvent(eventName, "main")
                // Callers use nextFunction to store the confirmation flag before sending the
                // request, so the notice is not shown again for that mode.
                nextFunction.invoke()
            },
            false
        )
    }

    /**
     * Enables the visible form's submit view only when both of its fields pass isFieldValid. The
     * hidden form's button is left unchanged.
     */
    private fun updateSubmitButton() {
        if (isLoginMode) {
            val valid =
                isFieldValid(
                    binding?.firstInclude?.firstLayout,
                    binding?.firstInclude?.secondField,
                    false
                ) && isFieldValid(
                    binding?.firstInclude?.secondLayout,
                    binding?.firstInclude?.firstField,
                    true
                )
            binding?.firstInclude?.titleView?.isEnabled = valid
        } else {
            val valid =
                isFieldValid(
                    binding?.secondInclude?.emailLayout,
                    binding?.secondInclude?.passwordField,
                    false
                ) && isFieldValid(
                    binding?.secondInclude?.passwordLayout,
                    binding?.secondInclude?.emailField,
                    true
                )
            binding?.secondInclude?.titleView?.isEnabled = valid
        }
    }

    /**
     * Returns silently when either view is missing. Each field starts neutral, with style e and a
     * single-space error, so the error area is shown but blank.
     */
    private fun bindFieldValidation(
        textInputLayout: TextInputLayout?,
        editText: AppCompatEditText?,
        password: Boolean
    ) {
        if (textInputLayout == null || editText == null) {
            return
        }
        // Turning off state saving stops the field from restoring its own text on recreation, so
        // fields start empty and match the neutral state set below.
        editText.isSaveEnabled = false
        textInputLayout.setErrorTextAppearance(R.style.e)
        textInputLayout.error = " "
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            // Runs after every edit and every focus change, so the hint styling and the submit
            // button stay in step with the text.
            override fun afterTextChanged(s: Editable?) {
                updateFieldValidation(textInputLayout, editText, password)
                updateSubmitButton()
            }
        })
        editText.setOnFocusChangeListener { _, _ ->
            updateFieldValidation(textInputLayout, editText, password)
            updateSubmitButton()
        }
    }

    /**
     * Focused field: it shows the focused icon, with style c for empty or valid text and style g
     * otherwise, and both show a hint message. Unfocused field: it shows the unfocused icon, with
     * neutral style e and a blank message when empty or valid, or style g with the hint otherwise.
     * The hint is c3 only for a password in sign-up mode on a Play build, and b3 in every other
     * case.
     */
    private fun updateFieldValidation(
        textInputLayout: TextInputLayout, editText: AppCompatEditText, password: Boolean
    ) {
        val drawable: Drawable?
        val errorStyle: Int
        val errorMessage: String
        if (editText.hasFocus()) {
            drawable = ContextCompat.getDrawable(
                requireContext(), if (password) R.drawable.i0 else R.drawable.l0
            )
            if (editText.text?.length == 0 || isFieldValid(textInputLayout, editText, password)) {
                errorStyle = R.style.c
                errorMessage = if (password && !isLoginMode && LetsApplication.instance().isPlayBuild()) {
                    requireContext().getString(R.string.c3)
                } else {
                    requireContext().getString(R.string.b3)
                }
            } else {
                errorStyle = R.style.g
                errorMessage = if (password && !isLoginMode && LetsApplication.instance().isPlayBuild()) {
                    requireContext().getString(R.string.c3)
                } else {
                    requireContext().getString(R.string.b3)
                }
            }
        } else {
            // Focus loss can arrive while the fragment is not added, and requireContext would then
            // throw. In that case the icon is left null, and the messages below read from the
            // field's own context.
            if (isAdded) {
                drawable = ContextCompat.getDrawable(
                    requireContext(), if (password) R.drawable.j0 else R.drawable.m0
                )
            } else {
                drawable = null
            }
            if (editText.text?.length == 0 || isFieldValid(textInputLayout, editText, password)) {
                errorStyle = R.style.e
                errorMessage = " "
            } else {
                errorStyle = R.style.g
                errorMessage = if (password && !isLoginMode && LetsApplication.instance().isPlayBuild()) {
                    editText.context.getString(R.string.c3)
                } else {
                    editText.context.getString(R.string.b3)
                }
            }
        }
        // Drawables passed to setCompoundDrawablesRelative need explicit bounds, or they are not
        // drawn.
        if (drawable != null) {
            drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
        }
        editText.setCompoundDrawablesRelative(
            drawable, null, null, null
        )
        textInputLayout.setErrorTextAppearance(errorStyle)
        // Clearing the error first makes the layout apply the new appearance even when the message
        // is the same as before.
        textInputLayout.error = null
        textInputLayout.error = errorMessage
    }

    /**
     * Returns the fields of the form being hidden to their starting look. clearFocus and setText
     * each fire the listeners from bindFieldValidation. The styling after them runs last, so the
     * final state is the neutral one whatever those listeners set.
     */
    private fun resetField(
        textInputLayout: TextInputLayout?, editText: AppCompatEditText?,
        password: Boolean
    ) {
        if (textInputLayout == null || editText == null) {
            return
        }
        editText.clearFocus()
        editText.setText(null)
        val resources = requireContext()
        val drawable = ContextCompat.getDrawable(
            resources, if (password) R.drawable.j0 else R.drawable.m0
        )
        if (drawable != null) {
            drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
        }
        editText.setCompoundDrawablesRelative(
            drawable, null, null, null
        )
        editText.setTextColor(
            ContextCompat.c(
                resources, R.color.w
            )
        )
        textInputLayout.setErrorTextAppearance(R.style.e)
        textInputLayout.error = null
        textInputLayout.error = " "
    }

    /**
     * A null view or an id not listed here is ignored.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            // Switches to sign-up, reports that page, and clears the sign-in fields so their text
            // is not carried over.
            R.id.p4 -> {
                isLoginMode = false
                binding?.firstInclude?.fieldsLayout?.visibility = View.GONE
                binding?.secondInclude?.formLayout?.visibility = View.VISIBLE
                AnalyticsTracker.trackScreen(PAGE_REGISTER)
                resetField(
                    binding?.firstInclude?.secondLayout,
                    binding?.firstInclude?.firstField,
                    true
                )
                resetField(
                    binding?.firstInclude?.firstLayout,
                    binding?.firstInclude?.secondField,
                    false
                )
                KeyboardHelper.hideKeyboard(activity)
            }

            // Sign-in submit. A fast repeated click is dropped before any work. Clearing focus
            // first makes the focus listeners restyle both fields as unfocused, so invalid ones
            // show their hint.
            R.id.x -> {
                if (ViewUtils.isFastClick(R.id.x)) {
                    return
                }
                binding?.firstInclude?.firstField?.clearFocus()
                binding?.firstInclude?.secondField?.clearFocus()
                KeyboardHelper.hideKeyboard(activity)
                val emailValid =
                    isFieldValid(binding?.firstInclude?.firstLayout, binding?.firstInclude?.secondField, false)
                val passwordValid =
                    isFieldValid(
                        binding?.firstInclude?.secondLayout,
                        binding?.firstInclude?.firstField,
                        true
                    )
                // Invalid input sends nothing, and the restyled hints are the only feedback.
                if (emailValid && passwordValid) {
                    val email = "${binding?.firstInclude?.secondField?.text}"
                    val password = "${binding?.firstInclude?.firstField?.text}"
                    // Until the login notice flag is stored, the dialog callback makes the login.
                    // Returning here means closing the dialog sends nothing.
                    if (canOfferFreeDeduct() && !LoginPreferences.FreeDeductNoticeStore.isLoginNoticeConfirmed()) {
                        showFreeDeductDialog(true) {
                            LoginPreferences.FreeDeductNoticeStore.setLoginNoticeConfirmed(true)
                            performLogin(email, password, false)
                        }
                        return
                    }
                    performLogin(email, password, false)
                }
            }

            // Switches back to sign-in and clears the sign-up fields, mirroring the branch above.
            R.id.d4 -> {
                isLoginMode = true
                binding?.firstInclude?.fieldsLayout?.visibility = View.VISIBLE
                binding?.secondInclude?.formLayout?.visibility = View.GONE
                AnalyticsTracker.trackScreen(PAGE_LOGIN)
                resetField(binding?.secondInclude?.passwordLayout, binding?.secondInclude?.emailField, true)
                resetField(binding?.secondInclude?.emailLayout, binding?.secondInclude?.passwordField, false)
                KeyboardHelper.hideKeyboard(activity)
            }

            R.id.D -> {
                if (ViewUtils.isFastClick(R.id.D)) {
                    return
                }
                binding?.secondInclude?.passwordField?.clearFocus()
                binding?.secondInclude?.emailField?.clearFocus()
                KeyboardHelper.hideKeyboard(activity)
                val emailValid =
                    isFieldValid(binding?.secondInclude?.emailLayout, binding?.secondInclude?.passwordField, false)
                val passwordValid =
                    isFieldValid(
                        binding?.secondInclude?.passwordLayout,
                        binding?.secondInclude?.emailField,
                        true
                    )
                if (emailValid && passwordValid) {
                    val password = "${binding?.secondInclude?.passwordField?.text}"
                    val email = "${binding?.secondInclude?.emailField?.text}"
                    // Uses the same gate as sign-in but its own stored flag, so confirming one
                    // mode's notice does not skip the other's.
                    if (canOfferFreeDeduct() && !LoginPreferences.FreeDeductNoticeStore.isRegisterNoticeConfirmed()) {
                        showFreeDeductDialog(false) {
                            LoginPreferences.FreeDeductNoticeStore.setRegisterNoticeConfirmed(true)
                            performRegister(password, email)
                        }
                        return
                    }
                    performRegister(password, email)
                }
            }

            // The link target comes from a string resource. A letsvpn2 link with host cs passes
            // its message query parameter to SupportChat and stops there.
            R.id.q4 -> {
                val url: String = requireContext().getString(R.string.r6)
                val context = requireContext()
                val uri = Uri.parse(url)
                val scheme = uri.scheme
                // Support links inside the app open the chat instead of a browser
                if (scheme != null && scheme.equals("letsvpn2", true)) {
                    val host = uri.host
                    if (host != null && host.equals("cs", true)) {
                        SupportChat.open(uri.getQueryParameter("message"))
                        return
                    }
                }
                // Any other link goes to an ACTION_VIEW intent, started only when some activity
                // resolves it. A failure to start is caught, and the click then has no effect.
                val intent = Intent(Intent.ACTION_VIEW, uri)
                if (intent.resolveActivity(context.packageManager) != null) {
                    try {
                        context.startActivity(intent)
                    } catch (exception: Exception) {
                    }
                }
            }

            // Closes the host activity.
            R.id.F0 -> requireActivity().finish()
        }
    }

    /**
     * Only the event bus observer calls this. It reads the sign-in fields without validating them
     * and logs in with silence set to true.
     */
    private fun signInFromFields() {
        val email = "${binding?.firstInclude?.secondField?.text}"
        val password = "${binding?.firstInclude?.firstField?.text}"
        performLogin(email, password, true)
    }

    /**
     * Chains ShowProgressOnSubscribe, LoadingDialogManager.loadingTransformer and
     * HideProgressOnError onto the login request, then a block that calls fetchUserProfile. A
     * response opens DeviceManagerActivity with its accountName. An error goes to handleError with
     * a retry lambda. The subscription is handed to autoDispose with disposables.
     */
    private fun performLogin(email: String, password: String, silence: Boolean) {
        val useCase = App.getInstance().loginUseCase()
        val disposable = useCase.execute(
            LoginUseCase.RequestValues(email, password, silence)
        ).m(ShowProgressOnSubscribe)
            .c(LoadingDialogManager.loadingTransformer()).j(HideProgressOnError)
            .l {
                fetchUserProfile()
            }.F(
                {
                    openDeviceManager(it.accountName)
                },
                {
                    // The retry captures the original email, password and silence, so it resends
                    // those values rather than what the fields hold now.
                    handleError(it, true) {
                        performLogin(email, password, silence)
                    }
                })
        disposable.autoDispose(disposables)
    }

    /**
     * Both request flags are true. Result and error go to no-op consumers, so nothing from this
     * call reaches the user.
     */
    private fun fetchUserProfile() {
        val useCase = App.getInstance().deviceUseCase()
        val disposable = useCase.execute(DeviceUseCase.RequestValues(true, true))
            .F(IgnoreResponseConsumer, IgnoreErrorConsumer)
        disposable.autoDispose(disposables)
    }

    /**
     * Same chain shape as performLogin, using the register request and its own flag objects. The
     * retry resends the same password and email.
     */
    private fun performRegister(password: String, email: String) {
        val useCase = App.getInstance().registerUseCase()
        val disposable = useCase.execute(
            RegisterUseCase.RegisterRequestValues(
                password, email
            )
        ).m(ShowProgressOnRegister)
            .c(LoadingDialogManager.loadingTransformer()).j(HideProgressOnRegisterError)
            .l {
                fetchUserProfile()
            }.F(
                { response ->
                    openDeviceManager(response.accountName)
                },
                {
                    handleError(it, true) {
                        performRegister(password, email)
                    }
                })
        disposable.autoDispose(disposables)
    }

    /**
     * The account name travels under the "Manager-Account-Name" extra. The host activity is
     * finished whether or not the new one started, so this screen does not stay open after
     * success.
     */
    private fun openDeviceManager(accountName: String) {
        val context = requireContext()
        val intent = Intent(requireContext(), DeviceManagerActivity::class.java)
        intent.putExtra("Manager-Account-Name", accountName)
        if (intent.resolveActivity(context.packageManager) != null) {
            try {
                context.startActivity(intent)
            } catch (exception: Exception) {
            }
        }
        requireActivity().finish()
    }

    /**
     * Pairs with onResume, so the observer is registered only while the fragment is resumed.
     */
    override fun onPause() {
        super.onPause()
        deviceId?.let {
            EventBus.removeObserver("app36/user/device", it)
        }
    }

    override fun onResume() {
        super.onResume()
        // Each resume registers a new observer and keeps its handle, and the preceding pause
        // removed the last one, so this fragment holds at most one registration.
        deviceId = EventBus.addObserver("app36/user/device") {
            signInFromFields()
        }
    }

    /**
     * Clearing focus here fires the focus listeners while the fragment is still added, so each
     * field is left in its unfocused style.
     */
    override fun onStop() {
        super.onStop()
        binding?.firstInclude?.firstField?.clearFocus()
        binding?.firstInclude?.secondField?.clearFocus()
        binding?.secondInclude?.passwordField?.clearFocus()
        binding?.secondInclude?.emailField?.clearFocus()
        KeyboardHelper.hideKeyboard(activity)
    }

    /**
     * Discards the device response from fetchUserProfile.
     */
    private object IgnoreResponseConsumer : Mb.c_2<DeviceUseCase.ResponseValues> {
        override fun accept(rv: DeviceUseCase.ResponseValues) {
        }
    }

    /**
     * Discards any error from fetchUserProfile.
     */
    private object IgnoreErrorConsumer : Mb.c_2<Throwable> {
        override fun accept(e: Throwable) {
        }
    }

    /**
     * Only sets ApiNotificationManager's isPaused to true. HideProgressOnError sets it back when
     * the login fails.
     */
    private object ShowProgressOnSubscribe : Mb.c_2<Kb.c_2> {
        override fun accept(d: Kb.c_2) {
            ApiNotificationManager.getInstance().isPaused = true
        }
    }

    /**
     * Writes false only when the flag is currently set.
     */
    private object HideProgressOnError : Mb.c_2<Throwable> {
        override fun accept(e: Throwable) {
            if (ApiNotificationManager.getInstance().isPaused) {
                ApiNotificationManager.getInstance().isPaused = false
            }
        }
    }

    /**
     * Same flag handling as the login pair, used by performRegister.
     */
    private object ShowProgressOnRegister : Mb.c_2<Kb.c_2> {
        override fun accept(d: Kb.c_2) {
            ApiNotificationManager.getInstance().isPaused = true
        }
    }

    private object HideProgressOnRegisterError : Mb.c_2<Throwable> {
        override fun accept(e: Throwable) {
            if (ApiNotificationManager.getInstance().isPaused) {
                ApiNotificationManager.getInstance().isPaused = false
            }
        }
    }

    /**
     * Page names returned by getPageName and passed to AnalyticsTracker.trackScreen when the mode
     * is toggled.
     */
    companion object {
        private const val PAGE_LOGIN = "account-login"
        private const val PAGE_REGISTER = "account-register"
    }
}
