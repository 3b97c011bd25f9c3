/*
 * Shows the user's referrer list on a toolbar screen. onCreateView inflates the binding and
 * initView sets up the toolbar and RecyclerView. initView then starts loadReferrers, whose result
 * reaches showReferrers. The fragment and the adapter share one mutable list, so showReferrers
 * refills that list in place and notifies the adapter instead of handing it a new list. The
 * binding is dropped in onDestroyView, and every view access goes through a null-safe call, so a
 * late result after teardown changes nothing on screen.
 */
package app.referral

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import app.di.AppContainer
import app.googlepay.NetworkType
import app.pages.BaseSwipeBackFragment
import app.pages.addTo
import app.ui.binding.ToolbarLayoutBinding
import app.usecase.ReferrersLoadUseCase.ReferrersRequestValues
import app.util.UiHelper
import world.letsgo.booster.android.R
import world.letsgo.booster.android.data.bean.Referrer
import world.letsgo.booster.android.data.bean.ReferrersData
import world.letsgo.booster.android.pages.base.BaseSwipeBackActivity

class ReferralRewardFragment: BaseSwipeBackFragment() {

    private var binding: ToolbarLayoutBinding? = null
    /**
     * This is the same list instance given to ReferrerAdapter in initView. Assigning a new list
     * here would leave the adapter showing the old one.
     */
    private var referrers: MutableList<Referrer>? = null
    private var adapter: ReferrerAdapter?=null

    /**
     * Finishes only when there is an activity that is not already finishing.
     */
    private fun finishActivity() {
        activity.takeIf { it?.isFinishing == false }?.finish()
    }

    private fun loadReferrers(){
        // Results are observed on the NetworkType.mainThread() scheduler before touching views. A
        // response with null referrersData is ignored, and errors go to onDealError with an empty
        // retry action.
        val subscription = AppContainer.instance.loginService.execute(ReferrersRequestValues(false)).observeOn(NetworkType.mainThread()).subscribe({
            it.referrersData?.run {
                showReferrers(this)
            }
        }, {
            onDealError(it, true, retryApi = {})
        })
        // Registers the subscription with the base fragment's autoDisposable container so it can
        // be disposed with the fragment.
        subscription.addTo(autoDisposable)
    }

    private fun showReferrers(referrersData: ReferrersData) {
        if ((referrersData.referrers?.size ?: 0) > 0) {
            binding?.run {
                includedToolbar.emptyText.visibility = View.GONE
                includedToolbar.scrollView.visibility = View.VISIBLE
                // The header is shown only for 10 or more referrers: 9 hides it, 10 shows it.
                includedToolbar.header.visibility = if ((referrersData.referrers?.size ?: 0) < 10) View.GONE else View.VISIBLE
            }
            // initView normally creates the list before loading, so this only guards a call that
            // comes earlier.
            if (referrers == null) {
                referrers = mutableListOf()
            }
            // Clearing and refilling keeps the list shared with the adapter. notifyDataSetChanged
            // then redraws all rows.
            referrers?.clear()
            referrersData.referrers?.let {
                referrers?.addAll(it)
            }
            adapter?.notifyDataSetChanged()
        } else {
            binding?.run {
                includedToolbar.emptyText.visibility = View.VISIBLE
                includedToolbar.scrollView.visibility = View.GONE
            }
        }
    }

    override fun getContentView(): View? {
        return binding?.container
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        binding?.run {
            // The cast throws ClassCastException if this fragment is hosted by any other kind of
            // activity.
            val activity = requireContext() as BaseSwipeBackActivity
            activity.setSupportActionBar(this.toolbar)
            val actionBar = activity.supportActionBar
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true)
                // An elevation of 4dp is converted to pixels for the current display density.
                actionBar.elevation = UiHelper.dpToPx(requireContext(), 4f)
            }
            this.toolbar.setNavigationOnClickListener { finishActivity() }
        }
        // The list is created before the adapter so both hold the same reference.
        referrers = mutableListOf()
        adapter = ReferrerAdapter(requireContext(), referrers)
        binding?.run {
            val recyclerView = includedToolbar.list
            recyclerView.itemAnimator = DefaultItemAnimator()
            recyclerView.layoutManager = LinearLayoutManager(requireContext())
            val divider = DividerItemDecoration(requireContext(), LinearLayoutManager.VERTICAL)
            ContextCompat.getDrawable(requireContext(), R.drawable.list_divider)?.run {
                divider.setDrawable(this)
            }
            recyclerView.addItemDecoration(divider)
            recyclerView.setHasFixedSize(true)
            recyclerView.adapter = adapter
        }
        loadReferrers()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootBinding = ToolbarLayoutBinding.inflate(inflater, container, false)
        binding = rootBinding
        return rootBinding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the binding lets the view hierarchy be collected and turns later binding
        // accesses into no-ops.
        binding = null
    }

    override fun getLogTag(): String {
        return "referral-reward"
    }
}
