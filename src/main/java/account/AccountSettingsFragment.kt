/*
 * Builds an account settings page on a toolbar layout and routes taps on its three containers to
 * password change, logout and account deletion. initView reads the account name and a bind count
 * from the host activity's intent. A bind count above one switches icons, labels and text colors,
 * and makes the logout and delete taps open a dialog that only closes the page. Logout sends a
 * user-device request through Rx: subscribing pauses ApiNotificationManager, an error unpauses it,
 * and success posts an ACCOUNT_REMOVE event, finishes the activity and opens PreLoginActivity.
 * onResume clears the pause flag again.
 */
package account

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import app.pages.BasePageFragment
import app.pages.addTo
import app.binding.ToolbarPageBinding
import app.dialog.AppDialogs
import message.model.EventMessage
import message.model.EventType
import injection.Injection
import prefs.AppPreferences
import app.jaltabex.LoadingDialogManager
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer
import org.greenrobot.eventbus.EventBus
import app.usecase.UserDeviceUseCase
import app.util.UiHelper
import world.letsgo.booster.android.R
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.dialog.ApiNotificationManager
import world.letsgo.booster.android.pages.accountmanager.delete.AccountDeleteActivity
import world.letsgo.booster.android.pages.accountmanager.unlogin.PreLoginActivity
import world.letsgo.booster.android.pages.devicemanager.updatepassword.UpdatePasswordActivity
import world.letsgo.booster.android.pages.base.BaseSwipeBackActivity

class AccountSettingsFragment : BasePageFragment(), View.OnClickListener {
  /**
   * Set in onCreateView; initView returns early while it is null, so onCreateView has to run
   * first.
   */
  private var binding: ToolbarPageBinding? = null
  private var accountName: String? = null
  /**
   * Read from the "Bind-Num" extra with a default of 0; any value above 1 selects the alternate UI
   * and routes logout and deletion to showAccountDialog.
   */
  private var bindNum = 0

  override fun getLogTag(): String = "account-settings"

  /**
   * newDialog true is the logout path and false the deletion path; the flag picks both the logged
   * event category and the title and message strings.
   */
  private fun showAccountDialog(newDialog: Boolean) {
    // 打点
    val category = if (newDialog) "user-logout-unqualified" else "user-delete-account-unqualified"
    AppDialogs.logAppDialogEvent(category, "show")
    // 弹框
    AppDialogs.showDialog(requireActivity().getString(if (newDialog) R.string.v3 else R.string.T),
      requireActivity().getString(if (newDialog) R.string.u3 else R.string.S),
      requireActivity().getString(R.string.m),
      false,
      {
        AppDialogs.logAppDialogEvent(category, "main")
        // Finishing the activity is skipped once the fragment is detached or the activity is
        // already finishing, since the dialog can outlive either.
        if (isAdded && !requireActivity().isFinishing) {
          requireActivity().finish()
        }
      },
      negativeText = requireActivity().getString(R.string.n0),
      negativeBold = false,
      onNegative = { AppDialogs.logAppDialogEvent(category, "close") })
  }

  private fun logoutAccount() {
    // Without an account name from the intent no request is sent.
    val accountName = accountName ?: return
    // 请求
    Injection.getInstance().userDeviceUseCase()
      .execute(UserDeviceUseCase.RequestValues(accountName, LetsApplication.getInstance().gid.toString()))
      .doOnSubscribe(ShowLoadingConsumer)
      .compose(LoadingDialogManager.IoScheduler.transformer())
      .doOnError(HideLoadingOnError)
      .doOnNext(RemoveAccountEventConsumer)
      .subscribe({ _: UserDeviceUseCase.ResponseValues ->
        // 关闭当前页面并跳转到 PreLoginActivity
        val context = requireContext()
        // The subscriber runs after doOnNext has posted ACCOUNT_REMOVE; the context is captured
        // before finish() so the launch below still has one.
        val intent = Intent(context, PreLoginActivity::class.java)
        requireActivity().finish()
        // The launch happens only when some activity resolves the intent, and exceptions from
        // startActivity are swallowed, so the page is finished either way.
        if (intent.resolveActivity(context.packageManager) != null) {
          try {
            context.startActivity(intent)
          } catch (e: Exception) {
            // 忽略启动失败
          }
        }
      }) { throwable: Throwable -> onError(throwable, true) { logoutAccount() } }
      .addTo(autoDisposable)
  }

  override fun initView(view: View, savedInstanceState: Bundle?) {
    val binding = this.binding ?: return
    (requireActivity() as BaseSwipeBackActivity).setSupportActionBar(binding.toolbar)
    (requireActivity() as BaseSwipeBackActivity).supportActionBar?.apply {
      setDisplayHomeAsUpEnabled(true)
      elevation = UiHelper.dpToPx(requireContext(), 4f)
    }
    binding.toolbar.setNavigationOnClickListener { requireActivity().finish() }
    binding.fragmentBeforeContainer.setOnClickListener(this)
    binding.fragmentTopContainer.setOnClickListener(this)
    binding.fragmentBottomContainer.setOnClickListener(this)

    // With no host intent, accountName stays null and bindNum stays 0, which gives the single-bind
    // UI and makes logoutAccount return early.
    activity?.intent?.let {
      accountName = it.getStringExtra("Account-Name")
      bindNum = it.getIntExtra("Bind-Num", 0)
    }

    // Example: bindNum 2 picks O0, E and "#A1A5AC"; bindNum 0 or 1 picks P0, F and "#212121". The
    // chosen color string is parsed for both the trailing and the title text.
    val (
      frame3IconValue,
      boostImageValue,
      text3ColorValue,
    ) = if (bindNum > 1) {
      Triple(R.drawable.O0, R.drawable.E, "#A1A5AC")
    } else {
      Triple(R.drawable.P0, R.drawable.F, "#212121")
    }

    val (
      text2ResValue,
      text1ResValue,
    ) = if (bindNum > 1) {
      R.string.g6 to R.string.f6
    } else {
      R.string.w3 to R.string.U
    }

    binding.flagBottom.setImageDrawable(ContextCompat.getDrawable(requireContext(), frame3IconValue))
    binding.flagTop.setImageDrawable(ContextCompat.getDrawable(requireContext(), boostImageValue))
    binding.toolbarCenter.setText(text2ResValue)
    binding.toolbarLeading.setText(text1ResValue)
    binding.toolbarTrailing.setTextColor(Color.parseColor(text3ColorValue))
    binding.toolbarTitle.setTextColor(Color.parseColor(text3ColorValue))
  }

  /**
   * The three containers registered in initView reach this listener; taps are told apart by view
   * id.
   */
  override fun onClick(v: View?) {
    val view = v ?: return
    when (view.id) {
      // 修改密码
      R.id.w0 -> {
        val context = requireContext()
        val intent = Intent(context, UpdatePasswordActivity::class.java)
        if (intent.resolveActivity(context.packageManager) != null) {
          try {
            context.startActivity(intent)
          } catch (e: Exception) {
            // 忽略启动失败
          }
        }
      }

      // 登出按钮
      R.id.v0 -> {
        // A tap that UiHelper.isFrequentCall reports as too frequent is dropped before any dialog
        // or request.
        if (UiHelper.isFrequentCall(null)) {
          return
        }
        // The bind check comes before the stored confirmation, so with more than one bind
        // logoutAccount is never reached from here.
        if (bindNum > 1) {
          showAccountDialog(true)
          return
        }
        // After one confirmation through the dialog below, later taps log out directly.
        if (AppPreferences.LoginPreferences.isLogoutConfirmed()) {
          logoutAccount()
          return
        }
        // 登出确认弹框
        val activity = activity ?: return
        AppDialogs.logAppDialogEvent("user-logout-account", "show")
        // Here the positive action only logs "close"; the negative action logs "main", stores the
        // confirmation and starts the logout. The dialog is not cancelable, so one of its two
        // buttons has to close it.
        AppDialogs.showDialog(activity.getString(R.string.p1),
          activity.getString(R.string.o1),
          activity.getString(R.string.c0),
          false,
          { AppDialogs.logAppDialogEvent("user-logout-account", "close") },
          negativeText = activity.getString(R.string.t0),
          negativeBold = false,
          onNegative = {
            AppDialogs.logAppDialogEvent("user-logout-account", "main")
            AppPreferences.LoginPreferences.setLogoutConfirmed(true)
            logoutAccount()
          },
          cancelable = false)
      }

      // 账号注销
      R.id.t0 -> {
        // With a single bind, AccountDeleteActivity is opened and the account name is forwarded
        // only when present.
        if (bindNum > 1) {
          showAccountDialog(false)
        } else {
          val context = requireContext()
          val intent = Intent(context, AccountDeleteActivity::class.java)
          accountName?.let { intent.putExtra("Account-Name", it) }
          if (intent.resolveActivity(context.packageManager) != null) {
            try {
              context.startActivity(intent)
            } catch (e: Exception) {
              // 忽略启动失败
            }
          }
        }
      }
    }
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    binding = ToolbarPageBinding.inflate(inflater, container, false)
    return binding?.root
  }

  override fun onResume() {
    super.onResume()
    // Resets the flag that ShowLoadingConsumer sets; success in logoutAccount does not reset it,
    // so this is where it clears on return to the page.
    if (ApiNotificationManager.instance.isPaused) {
      ApiNotificationManager.instance.isPaused = false
    }
  }

  /**
   * Stateless singletons used as Rx callbacks; they touch only global state and hold no reference
   * to the fragment.
   */
  private object ShowLoadingConsumer : Consumer<Disposable> {
    override fun accept(t: Disposable) {
      ApiNotificationManager.instance.isPaused = true
    }
  }

  private object HideLoadingOnError : Consumer<Throwable> {
    override fun accept(t: Throwable) {
      ApiNotificationManager.instance.isPaused = false
    }
  }

  private object RemoveAccountEventConsumer : Consumer<UserDeviceUseCase.ResponseValues> {
    override fun accept(response: UserDeviceUseCase.ResponseValues) {
      // The event carries ACCOUNT_REMOVE with an empty payload.
      EventBus.getDefault().post(EventMessage(EventType.ACCOUNT_REMOVE, ""))
    }
  }

  companion object
}
