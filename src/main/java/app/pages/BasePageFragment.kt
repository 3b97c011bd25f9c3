/*
 * Runs shared page setup for fragments. autoDisposable is bound to the lifecycle in onCreate, and
 * attached follows onAttach and onDetach. onResume reports the log tag as the current screen, and
 * onViewCreated runs initView either at once or after application init completes. The error and
 * snackbar helpers forward to the host BaseSwipeBackActivity.
 */
package app.pages

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import analytics2.AnalyticsTracker
import android.text.TextUtils
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.pages.base.AutoDisposable
import world.letsgo.booster.android.pages.base.BaseSwipeBackActivity

abstract class BasePageFragment: Fragment(), PageView {

  private var attached = false
  val autoDisposable = AutoDisposable()

  /**
   * The autoDisposable property already compiles to a JVM getter named getAutoDisposable, so this
   * function needs another JVM name to avoid a clash.
   */
  @JvmName("requireAutoDisposable")
  fun getAutoDisposable(): AutoDisposable = autoDisposable

  val isAttached: Boolean; get() {
    return this.attached
  }

  /**
   * Returns false when there is no host activity or it is not a BaseSwipeBackActivity, so the
   * error was not handled here.
   */
  fun onError(throwable: Throwable, showError: Boolean = true, originTag:String? = null, retryApi : () -> Unit): Boolean {
    val activity = activity
    if (activity is BaseSwipeBackActivity) {
      return activity.onDealError(throwable, showError, retryApi)
    }
    return false
  }

  fun showSnackBar(msg: String?, msgResId: Int? = null, isError: Boolean = false) {
    // Returns early when msg is null or empty, before the activity is touched.
    if (TextUtils.isEmpty(msg)) {
      return
    }
    // Throws if the fragment is not attached or if the host is another activity type.
    val activity = requireActivity() as BaseSwipeBackActivity
    activity.showSnackBar(msg)
  }

  /**
   * Unlike the String overload, this skips the empty check and passes error.message, which may be
   * null.
   */
  fun showSnackBar(error: Throwable, msgResId: Int? = null, isError: Boolean = false) {
    val activity = requireActivity() as BaseSwipeBackActivity
    activity.showSnackBar(error.message)
  }

  override fun onAttach(context: Context) {
    super.onAttach(context)
    attached = true
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    autoDisposable.bind(lifecycle)
  }

  override fun onDetach() {
    super.onDetach()
    attached = false
  }

  open fun onNewIntent(intent: Intent?) {

  }

  override fun onResume() {
    super.onResume()
    getLogTag()?.let { AnalyticsTracker.setCurrentScreen(it) }
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    val application = LetsApplication.getInstance()

    // Errors from the init observable are passed to onError, and initView then does not run. The
    // subscription is tied to autoDisposable and ends with this fragment's lifecycle.
    if (application.isInitDone) {
      initView(view, savedInstanceState)
    } else {
      // Delay view setup until application initialisation has finished
      application.createInitObservable()
          .subscribe(
              { initView(view, savedInstanceState)},
              { err -> onError(err) {} } )
          .addTo(autoDisposable)
    }
  }
}
