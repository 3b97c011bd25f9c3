/*
 * Binds a NestedScrollView root that contains one required RecyclerView. bind is the only entry
 * point, and it returns the binding or throws a NullPointerException naming the RecyclerView's id.
 */
package app.ui.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import world.letsgo.booster.android.R;

public final class ScrollListBinding implements ViewBinding {

	@NonNull
	public final RecyclerView recyclerView;

	@NonNull
	public final NestedScrollView rootLayout;

	public ScrollListBinding(@NonNull NestedScrollView rootLayout, @NonNull RecyclerView recyclerView) {
		this.rootLayout = rootLayout;
		this.recyclerView = recyclerView;
	}

	@NonNull
	@Override
	public NestedScrollView getRoot() {
		return rootLayout;
	}

	@NonNull
	public static ScrollListBinding bind(@NonNull View rootView) {
		int id = R.id.m2;
		RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
		if (recyclerView == null) {
			String missingId = rootView.getResources().getResourceName(id);
			throw new NullPointerException("Missing required view with ID: ".concat(missingId));
		}

		// The root is cast only after the RecyclerView is found, so a non-NestedScrollView root
		// throws ClassCastException here.
		return new ScrollListBinding((NestedScrollView) rootView, recyclerView);
	}
}
