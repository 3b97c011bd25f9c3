/*
 * Binds the LinearLayout screen from R.layout.E, which holds one included layout and a toolbar.
 * inflate creates the tree and calls bind. bind casts the root first, then finds the include and
 * passes it to SwipeRefreshBinding.bind, then finds the toolbar. rootLayout and contentLayout are
 * the same root object.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import world.letsgo.booster.android.R;

public final class ToolbarIncludeBinding implements ViewBinding {

	@NonNull
	public final LinearLayout contentLayout;

	@NonNull
	public final LinearLayout rootLayout;

	/**
	 * This field holds the nested SwipeRefreshBinding built from the include, not a Toolbar.
	 */
	@NonNull
	public final SwipeRefreshBinding toolbarInclude;

	@NonNull
	public final Toolbar toolbar;

	public ToolbarIncludeBinding(@NonNull LinearLayout rootLayout, @NonNull LinearLayout contentLayout, @NonNull SwipeRefreshBinding toolbarInclude, @NonNull Toolbar toolbar) {
		this.rootLayout = rootLayout;
		this.contentLayout = contentLayout;
		this.toolbarInclude = toolbarInclude;
		this.toolbar = toolbar;
	}

	@NonNull
	@Override
	public LinearLayout getRoot() {
		return rootLayout;
	}

	/**
	 * A null parent works only with attachRoot false, because attachRoot true calls addView on it.
	 */
	@NonNull
	public static ToolbarIncludeBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachRoot) {
		View root = inflater.inflate(R.layout.E, parent, false);
		if (attachRoot) {
			parent.addView(root);
		}
		return bind(root);
	}

	@NonNull
	public static ToolbarIncludeBinding bind(@NonNull View rootView) {
		int id;
		missingId: {
			// The cast happens before any lookup. A root of the wrong type fails with
			// ClassCastException even when every id is present.
			LinearLayout contentLayout = (LinearLayout) rootView;

			id = R.id.Y0;
			SwipeRefreshBinding binding_toolbarInclude;
			View toolbarInclude = ViewBindings.findChildViewById(rootView, id);
			if (toolbarInclude == null) {
				break missingId;
			}
			// The include is bound before the toolbar is searched, so the nested bind runs first.
			binding_toolbarInclude = SwipeRefreshBinding.bind(toolbarInclude);

			id = R.id.g3;
			Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
			if (toolbar == null) {
				break missingId;
			}

			// contentLayout is passed both as rootLayout and as contentLayout.
			return new ToolbarIncludeBinding(contentLayout, contentLayout, binding_toolbarInclude, toolbar);
		}
		String missingId = rootView.getResources().getResourceName(id);
		throw new NullPointerException("Missing required view with ID: ".concat(missingId));
	}
}
