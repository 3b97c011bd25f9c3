/*
 * Shows a list of referrers under a toolbar, with an empty view when there are none. onCreateView
 * inflates the binding, onViewCreated2 sets up the toolbar and the RecyclerView and then starts
 * loading, and onDestroyView drops the binding. The fragment and its adapter share one referrers
 * list: results are copied into that list and the adapter is told to redraw. Every view access
 * goes through the nullable binding, so updates after the view is destroyed do nothing.
 */
package referral

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import app.binding.ToolbarIncludeBinding
import app.core.ViewUtils
import app.core2.BaseFragment
import app.core2.autoDispose
import app.jaltabex.LoadingDialogManager
import app.usecase.ReferrersFetcher
import app.main.App
import world.letsgo.booster.android.R
import world.letsgo.booster.android.data.bean.Referrer
import world.letsgo.booster.android.data.bean.ReferrersData
import world.letsgo.booster.android.pages.base.BaseSwipeBackActivity

class ReferralRewardFragment : BaseFragment() {

    var referrers: MutableList<Referrer>? = null
    var adapter: ReferrerAdapter? = null
    var binding: ToolbarIncludeBinding? = null

    fun showReferrers(referrersData: ReferrersData) {
        if ((referrersData.referrers?.size ?: 0) > 0) {
            binding?.navBar?.emptyView?.visibility = View.GONE
            binding?.navBar?.contentView?.visibility = View.VISIBLE
            // The footer is shown only for 10 or more referrers; for example, 9 hides it and 10
            // shows it.
            binding?.navBar?.footerView?.visibility =
                if ((referrersData.referrers?.size ?: 0) < 10) View.GONE else View.VISIBLE

            if (referrers == null) {
                referrers = ArrayList()
            }
            // Cleared and refilled in place because the adapter keeps a reference to this same
            // list from onViewCreated2.
            referrers?.clear()
            referrersData.referrers?.let { referrers?.addAll(it) }
            adapter?.notifyDataSetChanged()
        } else {
            binding?.navBar?.emptyView?.visibility = View.VISIBLE
            binding?.navBar?.contentView?.visibility = View.GONE
        }
    }

    override fun onViewCreated2(view: View, savedInstanceState: Bundle?) {
        binding?.apply {
            // Casts the host to BaseSwipeBackActivity, so any other host activity throws
            // ClassCastException here.
            val activity = requireContext() as BaseSwipeBackActivity
            activity.setSupportActionBar(toolbar)

            val actionBar = (requireActivity() as BaseSwipeBackActivity).supportActionBar
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true)
                actionBar.elevation = ViewUtils.dp(requireContext(), 4f)
            }

            toolbar.setNavigationOnClickListener { onNavigationClick(it) }
        }

        // The list is created before the adapter so that both hold the same instance.
        referrers = ArrayList()
        adapter = ReferrerAdapter(requireContext(), referrers)

        binding?.navBar?.recyclerView?.apply {
            itemAnimator = DefaultItemAnimator()
            layoutManager = LinearLayoutManager(requireContext())

            addItemDecoration(
                DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL).also {
                    ContextCompat.getDrawable(requireContext(), R.drawable.y1)?.let { drawable ->
                        it.setDrawable(drawable)
                    }
                }
            )

            setHasFixedSize(true)
            adapter = this@ReferralRewardFragment.adapter
        }

        // Called last, so the adapter is already attached when results arrive and call
        // notifyDataSetChanged.
        loadReferrers()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val viewBinding = ToolbarIncludeBinding.inflate(inflater, container, false)
        binding = viewBinding
        return viewBinding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun getScreenName(): String = "referral-reward"

    fun loadReferrers() {
        // The subscription goes to autoDispose with compositeDisposable(); a response whose
        // referrersData is null is ignored, and errors go to handleRetryableError with an empty
        // callback.
        autoDispose(App.Companion.getInstance().getApiService()
            .createReferrersObservable(ReferrersFetcher.ReferrersRequest(false, true))
            .subscribeOn(LoadingDialogManager.scheduler)
            .subscribe({ response ->
                response.referrersData?.let { onReferrersLoaded(it) }
            }, { throwable ->
                handleRetryableError(throwable, true) {
                    // 别的也没干
                }
            }), compositeDisposable())
    }

    fun onNavigationClick(view: View) = finishActivity()

    fun onReferrersLoaded(referrersData: ReferrersData) = showReferrers(referrersData)

    /**
     * activity is null once the fragment is detached, and the isFinishing check skips finish on an
     * activity that is already finishing.
     */
    fun finishActivity() {
        val act = activity
        if (act != null && !act.isFinishing) {
            act.finish()
        }
    }
}
