/*
 * Shows the user's notices in a swipe-to-refresh list, loading them through NotifyListUseCase and
 * marking clicked ones read through MarkNotifyReadUseCase. initViews sets up the toolbar, refresh
 * listener and adapter, then starts a first load with a loading dialog, which in turn triggers a
 * remote load. Pull-to-refresh, event bus messages received while resumed, and the error retry
 * action all go through fetchNotify with different FetchNotifyOptions. Results end in
 * showNotifies, which switches between the list and the empty header. Every subscription is
 * registered with autoDispose on disposables, and binding is nulled in onDestroyView, so callbacks
 * reach views only through safe calls.
 */
package app.notify

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.binding.SwipeListBinding
import app.core.ViewUtils
import app.core2.BaseFragment2
import app.core2.autoDispose
import app.dialog.AppDialogs
import app.dialog.EventBus
import app.main.App
import app.jaltabex.LoadingDialogManager
import Mb.c_2
import app.usecase.MarkNotifyReadUseCase
import app.usecase.NotifyListUseCase
import world.letsgo.booster.android.data.bean.Notify
import world.letsgo.booster.android.pages.base.BaseSwipeBackActivity
import java.util.UUID

/********
 * 公告界面
 */
class NotifyFragment : BaseFragment2(), SwipeRefreshLayout.OnRefreshListener, NotifyAdapter.NotifyClickListener {

    /**
     * Null before onCreateView and after onDestroyView; all uses go through safe calls so a late
     * Rx callback does nothing once the view is gone.
     */
    private var binding: SwipeListBinding? = null
    /**
     * Last non-empty list shown; handed to the new adapter in initViews so a recreated view starts
     * with it.
     */
    private var notifies: List<Notify>? = null
    private var adapter: NotifyAdapter? = null
    /**
     * Token from EventBus.addObserver in onResume, removed in onPause, so event bus refreshes only
     * run while the fragment is resumed.
     */
    private var requestId: UUID? = null

    override fun getPageKey() = "message"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = SwipeListBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun initViews(view: View, savedInstanceState: Bundle?) {
        binding?.let {
            val baseActivity = requireActivity() as BaseSwipeBackActivity
            // 设置toolbar
            baseActivity.setSupportActionBar(it.toolbar)
            baseActivity.supportActionBar?.let { supportActionBar ->
                supportActionBar.t(true)
                supportActionBar.setElevation(ViewUtils.dpToPx(requireContext(), 4f).toFloat())
            }
            it.toolbar.setNavigationOnClickListener { requireActivity().finish() }

            // 设置refreshLayout
            it.refreshLayout.setOnRefreshListener(this)

            // 设置 适配器
            val adapter = NotifyAdapter(requireContext(), notifies = notifies)
            adapter.setListener(this)
            this.adapter = adapter

            // 设置RecycleView
            it.recyclerList.also { recyclerView ->
                recyclerView.setHasFixedSize(true)
                recyclerView.setLayoutManager(LinearLayoutManager(requireContext()))
                recyclerView.itemAnimator = DefaultItemAnimator()
                recyclerView.adapter = adapter
            }
        }
        // First load asks with isFetchRemote false and isSilent true; isInit adds the loading
        // dialog and the follow-up remote fetch.
        fetchNotify(FetchNotifyOptions(isInit = true, isSilent = true))
    }

    private fun fetchNotify(options: FetchNotifyOptions) {
        var observable = App.getInstance().notifyListUseCase()
                .execute(NotifyListUseCase.NotifyListRequest(
                        isFetchRemote = options.isRefreshFromRemote,
                        isSilent = options.isSilent
                ))

        // 只有第一次进来想显示Loading效果
        if (options.isInit) {
            // Only the first load is wrapped in the loading dialog; later loads show the refresh
            // spinner or nothing.
            observable = observable.compose(LoadingDialogManager.loadingTransformer<NotifyListUseCase.NotifyListResponse>())
        }

        // The spinner is turned on only for manual refreshes; other loads never start it.
        observable = observable.doOnSubscribe {
            // 需要显示下拉刷新效果
            if (options.isManualRefresh) {
                binding?.refreshLayout?.let { it.setRefreshing(true) }
            }
        }.l {
            // 有设置下拉刷新效果
            binding?.refreshLayout?.let {
                if (it.isRefreshing) {
                    binding?.refreshLayout?.let { it.setRefreshing(false) }
                }
            }
        }.doOnError {
            // A failed load also stops a running spinner, so it is not left spinning after an
            // error.
            binding?.refreshLayout?.let {
                if (it.isRefreshing) {
                    binding?.refreshLayout?.let { it.setRefreshing(false) }
                }
            }
        }

        val disposable = observable.subscribe({
            showNotifies(it.notifies)
            // Example: initViews passes isInit true, the result is shown, then a second call with
            // only isRefreshFromRemote true runs; isInit is false there, so this branch does not
            // repeat.
            if (options.isInit) {
                // 第一次进来需要额外从远端刷新一次
                fetchNotify(
                        FetchNotifyOptions(
                                isRefreshFromRemote = true
                        )
                )
            }
        }, { error ->
            this.handleError(error, true) {
                // Retry action given to handleError reloads from remote with the spinner shown.
                fetchNotify(FetchNotifyOptions(
                        isRefreshFromRemote = true,
                        isManualRefresh = true
                ))
            }
        })
        autoDispose(disposable, disposables)
    }

    private fun markNotifyRead(notifyId: String) {
        // Success result is ignored; errors go to handleError with false and an empty retry
        // action.
        val disposable = App.getInstance().markNotifyReadUseCase().execute(MarkNotifyReadUseCase.MarkReadRequest(notifyId = notifyId))
                .subscribe(EmptyResultConsumer.instance, { error ->
                    handleError(error, false) {

                    }
                })
        autoDispose(disposable, disposables)
    }

    private fun showNotifies(notifies: List<Notify>?) {
        // A null or empty result shows the empty header and hides the list, but keeps the old
        // notifies and adapter data and leaves refreshLayout's visibility as it was.
        if (notifies != null && notifies.size > 0) {
            binding?.let {
                it.refreshLayout.visibility = View.VISIBLE
                it.recyclerList.visibility = View.VISIBLE
                it.headerLayout.visibility = View.GONE
            }
            this.notifies = notifies
            adapter?.let {
                it.setNotifies(notifies)
                it.notifyDataSetChanged()
            }
        } else {
            // 无数据
            binding?.let {
                it.headerLayout.visibility = View.VISIBLE
                it.recyclerList.visibility = View.GONE
            }
        }
    }

    override fun onRefresh() {
        fetchNotify(FetchNotifyOptions(
                isRefreshFromRemote = true,
                isManualRefresh = true
        ))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onPause() {
        super.onPause()
        requestId?.let { EventBus.removeObserver("app36/app/notice", it) }
    }

    override fun onResume() {
        super.onResume()
        // Each event on this topic forces a non-silent remote reload with the spinner.
        requestId = EventBus.addObserver("app36/app/notice") {
            fetchNotify(FetchNotifyOptions(
                    isManualRefresh = true,
                    isRefreshFromRemote = true,
                    isSilent = false
            ))
        }
    }

    override fun onNotifyClick(clickNotify: Notify) {
        // Skips clicks when detached or finishing, since requireContext would throw when not
        // added.
        if (!isAdded) return
        if (activity?.isFinishing == true) return
        AppDialogs.showNotifyDialog(requireContext(), clickNotify)
        // The dialog always opens; only notices with a non-null number are marked read.
        clickNotify.number?.let { number ->
            markNotifyRead(number)
        }
    }

    /**
     * isRefreshFromRemote and isSilent go into the list request, isManualRefresh drives the
     * spinner, isInit the dialog and follow-up load; all default to false.
     */
    data class FetchNotifyOptions(
            val isInit: Boolean = false,
            val isRefreshFromRemote: Boolean = false,
            val isManualRefresh: Boolean = false,
            val isSilent: Boolean = false
    )

    // 忽略标记已读的结果
    private class EmptyResultConsumer : c_2<MarkNotifyReadUseCase.MarkReadResponse> {

        override fun accept(t: MarkNotifyReadUseCase.MarkReadResponse) {

        }

        companion object {
            /**
             * Holds no state, so one shared instance serves every mark-read call.
             */
            val instance = EmptyResultConsumer()
        }
    }
}
