/*
 * Binds the LinearLayout-rooted page from R.layout.p, which holds an included item, a FrameLayout,
 * a toolbar and an image. bind first finds the included view and hands it to ItemCardBinding.bind,
 * keeping the nested binding as itemInclude. It then looks up the remaining children and casts the
 * root. rootLayout and contentLayout are the same root object.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import world.letsgo.booster.android.R;

public final class PlayWebPageBinding implements ViewBinding {

	@NonNull
	public final LinearLayout contentLayout;

	@NonNull
	public final LinearLayout rootLayout;

	@NonNull
	public final ImageView imageView;

	@NonNull
	public final Toolbar toolbar;

	/**
	 * This is a nested binding, not a View. The item's views are reached through it, for example
	 * itemInclude.titleText.
	 */
	@NonNull
	public final ItemCardBinding itemInclude;

	@NonNull
	public final FrameLayout container;

	/**
	 * bind passes the root for both rootLayout and contentLayout.
	 */
	public PlayWebPageBinding(@NonNull LinearLayout rootLayout, @NonNull ItemCardBinding itemInclude, @NonNull FrameLayout container, @NonNull Toolbar toolbar, @NonNull LinearLayout contentLayout, @NonNull ImageView imageView) {
		this.rootLayout = rootLayout;
		this.contentLayout = contentLayout;
		this.imageView = imageView;
		this.toolbar = toolbar;
		this.itemInclude = itemInclude;
		this.container = container;
	}

	@NonNull
	@Override
	public LinearLayout getRoot() {
		return rootLayout;
	}

	@NonNull
	public static PlayWebPageBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachRoot) {
		View root = inflater.inflate(R.layout.p, parent, false);
		if (attachRoot) {
			parent.addView(root);
		}
		return bind(root);
	}

	@NonNull
	public static PlayWebPageBinding bind(@NonNull View rootView) {
		int id;
		missingId: {
			id = R.id.X0;
			ItemCardBinding binding_itemInclude;
			View itemInclude = ViewBindings.findChildViewById(rootView, id);
			if (itemInclude == null) {
				break missingId;
			}
			// The nested bind runs before any later lookup. If the item lacks one of its own
			// views, ItemCardBinding.bind throws with that inner id, and this method's remaining
			// ids are never checked.
			binding_itemInclude = ItemCardBinding.bind(itemInclude);

			id = R.id.a2;
			FrameLayout container = ViewBindings.findChildViewById(rootView, id);
			if (container == null) {
				break missingId;
			}

			id = R.id.h3;
			Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
			if (toolbar == null) {
				break missingId;
			}

			// The cast follows the toolbar lookup. A root that is not a LinearLayout fails here
			// with ClassCastException.
			LinearLayout contentLayout = (LinearLayout) rootView;

			id = R.id.p4;
			ImageView imageView = ViewBindings.findChildViewById(rootView, id);
			if (imageView == null) {
				break missingId;
			}

			// contentLayout fills both the rootLayout and contentLayout slots.
			return new PlayWebPageBinding(contentLayout, binding_itemInclude, container, toolbar, contentLayout, imageView);
		}
		String missingId = rootView.getResources().getResourceName(id);
		throw new NullPointerException("Missing required view with ID: ".concat(missingId));
	}
}
