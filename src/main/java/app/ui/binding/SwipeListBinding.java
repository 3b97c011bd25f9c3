/*
 * Binds the LinearLayout screen from R.layout.C, which holds an action button, three included
 * layouts, a SwipeRefreshLayout and a toolbar. bind finds each included view by id and passes it
 * to its own binding class, HeaderBinding, ListBinding or PriceItemBinding, keeping the results as
 * nested bindings. The first absent id here ends bind with a NullPointerException naming it.
 * rootLayout and contentLayout are the same root object.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import world.letsgo.booster.android.R;

public final class SwipeListBinding implements ViewBinding {

	@NonNull
	public final LinearLayout contentLayout;

	@NonNull
	public final LinearLayout rootLayout;

	@NonNull
	public final Button actionButton;

	/**
	 * headerInclude, filterInclude and footerInclude hold nested bindings, not views. Their
	 * children are reached through them.
	 */
	@NonNull
	public final HeaderBinding headerInclude;

	@NonNull
	public final ListBinding filterInclude;

	@NonNull
	public final PriceItemBinding footerInclude;

	@NonNull
	public final SwipeRefreshLayout refreshLayout;

	@NonNull
	public final Toolbar toolbar;

	/**
	 * The argument order differs from the field order. bind passes the root for both rootLayout
	 * and contentLayout.
	 */
	public SwipeListBinding(@NonNull LinearLayout rootLayout, @NonNull Button actionButton, @NonNull HeaderBinding headerInclude, @NonNull ListBinding filterInclude, @NonNull PriceItemBinding footerInclude, @NonNull LinearLayout contentLayout, @NonNull SwipeRefreshLayout refreshLayout, @NonNull Toolbar toolbar) {
		this.rootLayout = rootLayout;
		this.contentLayout = contentLayout;
		this.actionButton = actionButton;
		this.headerInclude = headerInclude;
		this.filterInclude = filterInclude;
		this.footerInclude = footerInclude;
		this.refreshLayout = refreshLayout;
		this.toolbar = toolbar;
	}

	@NonNull
	@Override
	public LinearLayout getRoot() {
		return rootLayout;
	}

	/**
	 * parent supplies layout params during inflation. addView runs only for attachRoot true, which
	 * then requires a non-null parent.
	 */
	@NonNull
	public static SwipeListBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachRoot) {
		View root = inflater.inflate(R.layout.C, parent, false);
		if (attachRoot) {
			parent.addView(root);
		}
		return bind(root);
	}

	@NonNull
	public static SwipeListBinding bind(@NonNull View rootView) {
		int id;
		// A break leaves id on the last id searched, so the message names the view that is
		// missing.
		missingId: {
			id = R.id.g;
			Button actionButton = ViewBindings.findChildViewById(rootView, id);
			if (actionButton == null) {
				break missingId;
			}

			id = R.id.K0;
			View headerInclude = ViewBindings.findChildViewById(rootView, id);
			if (headerInclude == null) {
				break missingId;
			}
			// Each nested bind runs as soon as its include is found, before the next id is
			// searched. Whatever a nested bind does with an incomplete include happens ahead of
			// the later lookups.
			HeaderBinding binding_headerInclude = HeaderBinding.bind(headerInclude);

			id = R.id.L0;
			View filterInclude = ViewBindings.findChildViewById(rootView, id);
			if (filterInclude == null) {
				break missingId;
			}
			ListBinding binding_filterInclude = ListBinding.bind(filterInclude);

			id = R.id.b1;
			View footerInclude = ViewBindings.findChildViewById(rootView, id);
			if (footerInclude == null) {
				break missingId;
			}
			PriceItemBinding binding_footerInclude = PriceItemBinding.bind(footerInclude);

			// The cast comes after all three includes are bound. A non-LinearLayout root throws
			// ClassCastException only at this point.
			LinearLayout contentLayout = (LinearLayout) rootView;

			id = R.id.C2;
			SwipeRefreshLayout refreshLayout = ViewBindings.findChildViewById(rootView, id);
			if (refreshLayout == null) {
				break missingId;
			}

			id = R.id.e3;
			Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
			if (toolbar == null) {
				break missingId;
			}

			// contentLayout fills both root slots.
			return new SwipeListBinding(contentLayout, actionButton, binding_headerInclude, binding_filterInclude, binding_footerInclude, contentLayout, refreshLayout, toolbar);
		}
		String missingId = rootView.getResources().getResourceName(id);
		throw new NullPointerException("Missing required view with ID: ".concat(missingId));
	}
}
