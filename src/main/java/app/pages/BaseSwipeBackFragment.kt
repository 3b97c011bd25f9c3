/*
 * Gives a DialogFragment the same autoDisposable lifecycle binding, attach tracking and screen
 * tracking on resume as BasePageFragment. It calls initView straight from onViewCreated, with no
 * wait for application init. Its error and snackbar helpers do nothing, and onDealError returns
 * false, when the host is not a BaseSwipeBackActivity.
 */
package app.pages

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.fragment.app.DialogFragment
import analytics2.AnalyticsTracker
import world.letsgo.booster.android.pages.base.AutoDisposable
import world.letsgo.booster.android.pages.base.BaseSwipeBackActivity

abstract class BaseSwipeBackFragment : DialogFragment(), PageView {
  private var attached = false
  val autoDisposable = AutoDisposable()

  fun onDealError(throwable: Throwable, showError: Boolean = true, originTag:String? = null, retryApi : () -> Unit): Boolean {
    val activity = activity
    if (activity is BaseSwipeBackActivity) {
      // retryApi is wrapped in a new lambda that calls it when the activity invokes the retry.
      return activity.onDealError(throwable, showError, { retryApi() })
    }
    return false
  }

  fun showSnackBar(msg: String?, msgResId: Int? = null, isError: Boolean = false) {
    val activity = activity
    if (activity is BaseSwipeBackActivity) {
      activity.showSnackBar(msg)
    }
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

  override fun onResume() {
    super.onResume()
    // A null log tag skips screen tracking.
    getLogTag()?.let { AnalyticsTracker.setCurrentScreen(it) }
  }

  /**
   * Final so that subclasses set up views only through initView.
   */
  final override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    initView(view, savedInstanceState)
  }
}
