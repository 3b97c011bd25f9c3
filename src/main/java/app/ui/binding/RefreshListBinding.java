/*
 * Binds the LinearLayout screen from R.layout.o, which holds a header LinearLayout, a toolbar, a
 * RecyclerView and a SwipeRefreshLayout. inflate builds the tree and hands the root to bind. bind
 * looks each child up by id, throws a NullPointerException naming the first one absent, and
 * otherwise returns a binding whose rootLayout and contentLayout are one object.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import world.letsgo.booster.android.R;

public final class RefreshListBinding implements ViewBinding {

	@NonNull
	public final LinearLayout contentLayout;

	@NonNull
	public final LinearLayout headerLayout;

	@NonNull
	public final RecyclerView recyclerView;

	@NonNull
	public final LinearLayout rootLayout;

	@NonNull
	public final SwipeRefreshLayout refreshLayout;

	@NonNull
	public final Toolbar toolbar;

	/**
	 * The parameter order differs from the field order. bind passes the root as both the first and
	 * the fourth argument.
	 */
	public RefreshListBinding(@NonNull LinearLayout rootLayout, @NonNull LinearLayout headerLayout, @NonNull Toolbar toolbar, @NonNull LinearLayout contentLayout, @NonNull RecyclerView recyclerView, @NonNull SwipeRefreshLayout refreshLayout) {
		this.rootLayout = rootLayout;
		this.contentLayout = contentLayout;
		this.headerLayout = headerLayout;
		this.recyclerView = recyclerView;
		this.refreshLayout = refreshLayout;
		this.toolbar = toolbar;
	}

	@NonNull
	@Override
	public LinearLayout getRoot() {
		return rootLayout;
	}

	/**
	 * The inflated root is added to parent only when attachRoot is true, so a null parent is
	 * usable only with attachRoot false.
	 */
	@NonNull
	public static RefreshListBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachRoot) {
		View root = inflater.inflate(R.layout.o, parent, false);
		if (attachRoot) {
			parent.addView(root);
		}
		return bind(root);
	}

	@NonNull
	public static RefreshListBinding bind(@NonNull View rootView) {
		int id;
		// Breaking out of this block keeps id on the id that failed, and that id is the one
		// reported.
		missingId: {
			id = R.id.z1;
			LinearLayout headerLayout = ViewBindings.findChildViewById(rootView, id);
			if (headerLayout == null) {
				break missingId;
			}

			id = R.id.V1;
			Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
			if (toolbar == null) {
				break missingId;
			}

			// The cast follows the header and toolbar lookups. A root of another type throws
			// ClassCastException here rather than a missing-view error.
			LinearLayout contentLayout = (LinearLayout) rootView;

			id = R.id.p2;
			RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
			if (recyclerView == null) {
				break missingId;
			}

			id = R.id.r2;
			SwipeRefreshLayout refreshLayout = ViewBindings.findChildViewById(rootView, id);
			if (refreshLayout == null) {
				break missingId;
			}

			// contentLayout is supplied as both rootLayout and contentLayout.
			return new RefreshListBinding(contentLayout, headerLayout, toolbar, contentLayout, recyclerView, refreshLayout);
		}
		String missingId = rootView.getResources().getResourceName(id);
		throw new NullPointerException("Missing required view with ID: ".concat(missingId));
	}
}
