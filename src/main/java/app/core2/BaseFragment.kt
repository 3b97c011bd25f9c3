/*
 * Base fragment that ties RxJava disposables to the fragment lifecycle, tracks attachment, reports
 * screen views, sets dialog visibility, and routes errors and snackbars to a BaseSwipeBackActivity
 * host. The observer is bound in onCreate. Anything passed to autoDisposable before that throws,
 * and anything added later is disposed at the fragment's onDestroy, not when its view is
 * destroyed.
 */
package app.core2

import android.content.Context
import android.os.Bundle
import android.view.View
import analytics.AnalyticsTracker
import androidx.fragment.app.Fragment
import app.dialog.ApiResponseDialogFragment
import app.dialog.AppDialogs
import referral.ReferralRewardFragment
import world.letsgo.booster.android.pages.base.BaseSwipeBackActivity

abstract class BaseFragment: Fragment(), AutoDisposeHost {
    protected val autoDisposable = AutoDisposeLifecycleObserver()
    protected var attached = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        attached = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        autoDisposable.apply {
            this.bindLifecycle(lifecycle)
        }
    }

    override fun onDetach() {
        super.onDetach()
        attached = false
    }

    /**
     * Final, so subclasses set up their views in onViewCreated2 instead.
     */
    final override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onViewCreated2(view, savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        getScreenName()?.let {
            AnalyticsTracker.instance.trackScreen(it)
        }
    }

    override fun onStart() {
        super.onStart()
        // ReferralRewardFragment is skipped. ApiResponseDialogFragment passes false and every
        // other fragment passes true.
        if (this !is ReferralRewardFragment) {
            val showDialog = this !is ApiResponseDialogFragment
            AppDialogs.instance.setFragmentDialogVisible(this, showDialog)
        }
    }

    protected abstract fun getScreenName(): String?

    fun handleRetryableError(
        throwable: Throwable,
        isPay: Boolean,
        retryApi: () -> Unit
    ): Boolean {
        // Also returns false when activity is null, so callers must handle the error themselves.
        if (activity !is BaseSwipeBackActivity) {
            return false
        }

        return (activity as BaseSwipeBackActivity).onDealError(throwable, isPay) { retryApi() }
    }

    /**
     * Does nothing outside a BaseSwipeBackActivity host.
     */
    protected fun showSnackBar(hint: String?, duration: Int? = null) {
        if (activity !is BaseSwipeBackActivity) {
            return
        }

        (activity as BaseSwipeBackActivity).showSnackBar(hint, duration)
    }
}
