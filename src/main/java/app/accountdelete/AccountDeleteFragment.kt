/*
 * Lets the user delete an account after entering its password, then sends them to the pre-login
 * screen. initView reads the account name from the activity intent and wires the submit click plus
 * text and focus listeners; each edit or focus change restyles the field and re-evaluates the
 * submit control. onClick hides the keyboard, validates, and either deletes at once, if a
 * confirmation was stored earlier, or first shows a confirmation dialog. deleteAccount runs the
 * use case off the main thread and hands failures to onError with a retry. The binding lives from
 * onCreateView until the view is destroyed.
 */
package app.accountdelete

import app.application.App
import app.binding.InputFieldBinding
import app.pages.BasePageFragment
import app.util.UiHelper
import app.dialog.AppDialogs
import message.model.EventMessage
import message.model.EventType
import prefs.AppPreferences
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import app.usecase.DeleteAccountUseCase
import org.greenrobot.eventbus.EventBus
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import com.google.android.material.textfield.TextInputLayout
import world.letsgo.booster.android.R
import world.letsgo.booster.android.dialog.ApiNotificationManager
import world.letsgo.booster.android.pages.accountmanager.unlogin.PreLoginActivity

class AccountDeleteFragment : BasePageFragment(), View.OnClickListener {
    private var binding: InputFieldBinding? = null
    private var accountName: String? = null

    override fun getLogTag(): String = "account-delete"

    /**
     * When binding or input is null, the nullable toString gives "null", four characters, so this
     * returns false; "abc12" (5) fails, "abc123" (6) passes, and 21 characters fail.
     */
    fun isPasswordValid(): Boolean {
        val password = binding?.input?.text.toString()
        return password.length in 6..20
    }

    fun deleteAccount(){
        val password = binding?.input?.text.toString()
        // Nothing is sent when no account name came from the intent.
        accountName?.let { name ->
            val req = DeleteAccountUseCase.DeleteAccountRequest(name, password)
            // The pause flag is set on subscribe and cleared only in doOnError. Because observeOn
            // comes first, the ACCOUNT_REMOVE event is posted on the main thread, before the
            // success handler runs.
            val disposable = App.get().accountUseCase.execute(req)
                .doOnSubscribe { ApiNotificationManager.instance.isPaused = true }
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .doOnError { ApiNotificationManager.instance.isPaused = false }
                .doOnNext { EventBus.getDefault().post(EventMessage(EventType.ACCOUNT_REMOVE, "")) }
                .subscribe(
                    { _ ->
                        // Close this screen and open the pre-login screen
                        val context = requireContext()
                        val intent = Intent(context, PreLoginActivity::class.java)
                        // The host activity is finished before the start attempt. The start
                        // happens only when some activity resolves the intent, and any exception
                        // from it is swallowed.
                        activity?.finish()
                        if (intent.resolveActivity(context.packageManager) != null) {
                            try {
                                context.startActivity(intent)
                            } catch (e: Exception) {
                            }
                        }
                    },
                    { error ->
                        onError(error, true) {
                            // The retry runs the whole method again, so it reads whatever password
                            // is in the field at that moment.
                            deleteAccount()
                        }
                    })
            // Wraps the RxJava 2 subscription in an RxJava 3 Disposable so autoDisposable can
            // dispose it along with its other work.
            autoDisposable.addDisposable(io.reactivex.rxjava3.disposables.Disposable.fromAction(disposable::dispose))
        }

    }

    fun bindInputListeners(
        inputLayout: TextInputLayout?,
        inputField: AppCompatEditText?
    ) {
        // Listeners are attached only when both views exist.
        if (inputLayout == null || inputField == null) return
        inputField.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Text and focus changes take the same path: restyle the field, then re-check the
            // submit control.
            override fun afterTextChanged(s: Editable?) {
                applyFieldStyle(inputLayout, inputField)
                updateSubmitButton()
            }
        })
        inputField.setOnFocusChangeListener { _, _ ->
            applyFieldStyle(inputLayout, inputField)
            updateSubmitButton()
        }
    }

    fun updateSubmitButton() {
        // Returns quietly once the binding has been cleared.
        val titleText = binding?.editingRequiredIndicator ?: return
        // The submit control is enabled only while the password meets the 6 to 20 character rule.
        titleText.isEnabled = isPasswordValid()
    }

    fun applyFieldStyle(
        inputLayout: TextInputLayout,
        inputField: AppCompatEditText
    ) {
        val hasError: Boolean
        val startDrawable: Drawable?
        val errorTextAppearance: Int
        val errorText: String?

        if (inputField.hasFocus()) {
            startDrawable = ContextCompat.getDrawable(requireContext(), R.drawable.i0)
            // The flag is true when the field is empty or the password is valid. While focused, 3
            // characters give false, so style g is used; message b3 is shown either way.
            hasError = (inputField.text?.length == 0 || isPasswordValid())
            errorTextAppearance = if (hasError) R.style.c  else R.style.g
            errorText = getString(R.string.b3)
        } else {
            startDrawable = ContextCompat.getDrawable(requireContext(), R.drawable.j0)
            hasError = (inputField.text?.length == 0 || isPasswordValid())
            errorTextAppearance = if (hasError) R.style.e else R.style.g
            // When unfocused with the flag true, a single space replaces the message.
            errorText = if (hasError) " " else getString(R.string.b3)
        }
        // Compound drawables are drawn with their own bounds, so the bounds must be set to the
        // drawable's minimum size or it is drawn with no size.
        startDrawable?.setBounds(0, 0, startDrawable.minimumWidth, startDrawable.minimumHeight)
        inputField.setCompoundDrawablesRelative(startDrawable, null, null, null)
        inputLayout.setErrorTextAppearance(errorTextAppearance)
        // Clearing first and then setting the error re-applies the message, even when the text has
        // not changed.
        inputLayout.error = null
        inputLayout.error = errorText
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        binding?.let { binding ->
            val clearButton = binding.clearInputButton
            // The clear button closes the whole activity.
            clearButton.setOnClickListener { activity?.finish() }
            
            // 获取账号名
            activity?.intent?.let { intent ->
                accountName = intent.getStringExtra("Account-Name")
            }
            // The name taken from the intent extra "Account-Name" is shown in useBlockEndCap.
            accountName?.let { name->
                this.binding?.useBlockEndCap?.text = name
            }

            binding.editingRequiredIndicator.setOnClickListener(this)
            bindInputListeners(binding.inputLayout, binding.input)
            
            // 自动聚焦
            binding.input.requestFocus()
        }
    }

    override fun onClick(v: View?) {
        if (v == null) return
        if (v.id == R.id.s) {
            binding?.input?.clearFocus()
            (activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(v.windowToken, 0)
            // The keyboard is hidden and focus cleared even when the tap is then ignored because
            // the password is invalid or UiHelper.isFrequentCall returns true.
            if (!isPasswordValid() || UiHelper.isFrequentCall(null)) return
            
            val activity = activity ?: return
            // Once the confirmation flag is stored, later taps delete without showing the dialog.
            if (AppPreferences.LoginPreferences.isDeleteConfirmed()) {
                deleteAccount()
                return
            }
            val dialogs = AppDialogs
            dialogs.logAppDialogEvent("user-delete-account", "show")
            val title = activity.getString(R.string.W)
            val message = activity.getString(R.string.V)
            val primaryText = activity.getString(R.string.c0)
            val secondaryText = activity.getString(R.string.t0)
            // The primary button only logs "close". The negative button logs, stores the
            // confirmation and deletes. The dialog can't be cancelled, so one of the two buttons
            // must be chosen.
            dialogs.showDialog(
                title,
                message,
                primaryText,
                false,
                {
                    dialogs.logAppDialogEvent("user-delete-account", "close")
                },
                negativeText = secondaryText,
                negativeBold = false,
                onNegative = {
                    dialogs.logAppDialogEvent("user-delete-account", "main")
                    AppPreferences.LoginPreferences.setDeleteConfirmed(true)
                    deleteAccount()
                },
                cancelable = false
            )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // After onDestroyView, and again in onDestroy, binding is null, so every later binding?.
        // access does nothing.
        binding = InputFieldBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onDestroy() {
        super.onDestroy()
        binding = null
    }

    companion object
}
