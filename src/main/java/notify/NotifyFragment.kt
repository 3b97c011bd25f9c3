/*
 * Screen that loads the notification list into a pull-to-refresh RecyclerView and opens a dialog
 * when an item is clicked. onCreateView creates the binding, and onViewCreated wires the toolbar,
 * the refresh listener and the NotifyAdapter before it starts the first load. execGetNotifyList
 * drives every load: the initial call shows a loading dialog and then chains one refreshed fetch,
 * while pull-to-refresh and error retries use the refresh spinner. Results pass through
 * showNotifyList, which toggles between the list and the empty header. Clicks come back through
 * onNotifyClick, which shows the dialog and reports the item as read.
 */
package notify

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.di.AppContainer
import app.jaltabex.LoadingDialogManager
import app.pages.BasePageFragment
import app.pages.addTo
import app.ui.binding.RefreshListBinding
import app.usecase.NotifyDataUseCase
import app.usecase.NotifyUseCase
import app.util.NotificationDialogs
import app.util.UiHelper
import io.reactivex.rxjava3.disposables.Disposable
import world.letsgo.booster.android.data.bean.Notify
import world.letsgo.booster.android.pages.base.BaseSwipeBackActivity

class NotifyFragment : BasePageFragment(), SwipeRefreshLayout.OnRefreshListener, NotifyAdapter.OnNotifyClickListener {
    private var adapter: NotifyAdapter? = null
    private var binding: RefreshListBinding? = null
    /**
     * Holds the last non-empty list shown; it outlives onDestroyView, so a recreated view starts
     * from it.
     */
    private var notifyList: List<Notify>? = null

    private fun onBackClick(view: View) {
        requireActivity().finish()
    }

    /**
     * Traced calls: the first load is (true, false, false), which uses the loading-dialog
     * transformer and no spinner; when it succeeds it calls (false, true, false) for a refreshed
     * fetch without the spinner. Pull-to-refresh and retry use (false, true, true).
     */
    private fun execGetNotifyList(isInitialLoad: Boolean, refresh: Boolean, showRefreshing: Boolean) {
        var observable =
            AppContainer.getInstance().reportService.execute(
                NotifyUseCase.NotifyRequestValues(refresh)
            )
        if (isInitialLoad) {
            observable = observable.compose(LoadingDialogManager.IoScheduler.transformer<NotifyUseCase.ResponseValue>())
        }
        // The spinner starts only when the subscription begins, and only if showRefreshing is set.
        observable.doOnSubscribe {
            if (showRefreshing) {
                binding?.refreshLayout?.setRefreshing(true)
            }
        }
            .doOnNext {
                // Stops the spinner on success and on error; binding is null after onDestroyView,
                // so these calls then do nothing.
                if (binding?.refreshLayout?.isRefreshing() == true) {
                    binding?.refreshLayout?.setRefreshing(false)
                }
            }
            .doOnError {
                if (binding?.refreshLayout?.isRefreshing() == true) {
                    binding?.refreshLayout?.setRefreshing(false)
                }
            }
            .subscribe(
                { data ->
                    showNotifyList(data.notifies)
                    // after the first load, fetch again with refresh enabled
                    if (isInitialLoad) {
                        // This follow-up is not an initial load, so the chain stops after one
                        // extra request.
                        execGetNotifyList(false, true, false)
                    }
                },
                { error ->
                    onError(error, true, null) {
                        // Gives onError a retry action that reloads with the spinner shown.
                        execGetNotifyList(false, true, true)
                    }
                })
            .addTo(autoDisposable)
    }

    /**
     * The server reply is ignored; only errors are handled, through onError with false.
     */
    private fun execNotifyMarkAsRead(str: String?) {
        AppContainer.getInstance().rankService
            .execute(NotifyDataUseCase.NotifyDataRequest(str))
            .subscribe(
                { },
                { error ->
                    onError(error, false) { }
                })
            .let { request -> Disposable.fromAction(request::dispose) }.addTo(autoDisposable)
    }

    /**
     * Returns null before onCreateView and after onDestroyView.
     */
    override fun getContentView(): View? {
        val o = binding
        if (o == null) {
            return null
        }
        return o.contentLayout
    }

    override fun getLogTag(): String {
        return "message"
    }

    /**
     * Skips clicks that arrive once the fragment is detached or its activity is finishing, because
     * requireContext would fail then.
     */
    override fun onNotifyClick(clickNotify: Notify) {
        if (isAdded && activity?.isFinishing != true) {
            NotificationDialogs.showNotifyDialog(requireContext(), clickNotify)
            val str = clickNotify.number
            // Without a number the dialog still shows, but no read report is sent.
            if (str == null) {
                return
            }
            execNotifyMarkAsRead(str)
        }
    }

    override fun onRefresh() {
        execGetNotifyList(false, true, true)
    }

    override fun onCreateView(inflater: LayoutInflater, viewGroup: ViewGroup?, bundle: Bundle?): View? {
        val inflate: RefreshListBinding = RefreshListBinding.inflate(
            inflater, viewGroup, false
        )
        this.binding = inflate
        return inflate.getRoot()
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        val binding = this.binding
        if (binding != null) {
            (requireActivity() as BaseSwipeBackActivity).setSupportActionBar(binding.toolbar)
            val supportActionBar =
                (requireActivity() as BaseSwipeBackActivity).getSupportActionBar()
            if (supportActionBar != null) {
                supportActionBar.setDisplayHomeAsUpEnabled(true)
                // Converts 4 dp to pixels for the action bar shadow.
                supportActionBar.setElevation(UiHelper.dpToPx(requireContext(), 4f))
            }
            binding.toolbar.setNavigationOnClickListener(View.OnClickListener { view2: View ->
                this.onBackClick(
                    view2
                )
            })
            binding.refreshLayout.setOnRefreshListener(this)
            // The adapter starts from notifyList, which is null on the first creation.
            this.adapter = NotifyAdapter(requireContext(), this.notifyList)
            this.adapter?.setOnNotifyClickListener(this)
            binding.recyclerView.setHasFixedSize(true)
            binding.recyclerView.setLayoutManager(LinearLayoutManager(this.requireContext()))
            binding.recyclerView.setItemAnimator(DefaultItemAnimator())
            binding.recyclerView.setAdapter(this.adapter)
        }
        // Runs even if binding was null; the later binding calls are null-safe.
        execGetNotifyList(true, false, false)
    }

    /**
     * A null or empty result shows headerLayout and hides the list.
     */
    private fun showNotifyList(list: List<Notify>?) {
        if (list == null || list.size <= 0) {
            val binding = this.binding
            if (binding != null) {
                binding.headerLayout.visibility = View.VISIBLE
                binding.recyclerView.visibility = View.GONE
            }
            // Returns before touching the adapter, so it keeps its earlier items, now hidden.
            return
        }
        val binding = this.binding
        if (binding != null) {
            binding.refreshLayout.visibility = View.VISIBLE
            binding.recyclerView.visibility = View.VISIBLE
            binding.headerLayout.visibility = View.GONE
        }
        this.notifyList = list
        this.adapter?.setNotifies(this.notifyList)
        // Redraws every row because the whole list reference was replaced.
        this.adapter?.notifyDataSetChanged()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding lets RxJava callbacks that arrive late see null instead of a
        // destroyed view.
        this.binding = null
    }
}
