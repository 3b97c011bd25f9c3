/*
 * Gives typed access to the thirteen child views and the root of the feed layout, so callers need
 * no repeated lookups. inflate builds the tree from R.layout.m and passes its root to bind. bind
 * looks up each child by id in a fixed order and casts the root to FrameLayout. It then either
 * returns a binding or throws a NullPointerException naming the first id it could not find. All
 * fields are final, and rootLayout and container hold the same root object.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import world.letsgo.booster.android.R;

public final class FeedBinding implements ViewBinding {

	/**
	 * rootLayout and container are the same FrameLayout, the view that bind received. getRoot
	 * returns it.
	 */
	@NonNull
	public final FrameLayout rootLayout;

	@NonNull
	public final FrameLayout container;

	@NonNull
	public final ImageView imageOne;

	@NonNull
	public final ImageView imageTwo;

	@NonNull
	public final ImageView imageThree;

	@NonNull
	public final LinearLayout panelOne;

	@NonNull
	public final LinearLayout panelTwo;

	@NonNull
	public final RecyclerView recyclerView;

	@NonNull
	public final SwipeRefreshLayout refreshLayout;

	@NonNull
	public final TextView titleText;

	@NonNull
	public final Toolbar toolbar;

	@NonNull
	public final CardView cardView;

	@NonNull
	public final TextView footerText;

	@NonNull
	public final TextView subtitleText;

	@NonNull
	public final TextView valueText;

	/**
	 * The parameter order differs from the field order. bind passes the root as both the first and
	 * the third argument. The constructor only stores the references, so a direct caller must
	 * supply views from one tree itself.
	 */
	public FeedBinding(@NonNull FrameLayout rootLayout, @NonNull Toolbar toolbar, @NonNull FrameLayout container, @NonNull ImageView imageOne, @NonNull ImageView imageTwo, @NonNull ImageView imageThree, @NonNull LinearLayout panelOne, @NonNull LinearLayout panelTwo, @NonNull RecyclerView recyclerView, @NonNull SwipeRefreshLayout refreshLayout, @NonNull CardView cardView, @NonNull TextView titleText, @NonNull TextView subtitleText, @NonNull TextView valueText, @NonNull TextView footerText) {
		this.rootLayout = rootLayout;
		this.container = container;
		this.imageOne = imageOne;
		this.imageTwo = imageTwo;
		this.imageThree = imageThree;
		this.panelOne = panelOne;
		this.panelTwo = panelTwo;
		this.recyclerView = recyclerView;
		this.refreshLayout = refreshLayout;
		this.titleText = titleText;
		this.toolbar = toolbar;
		this.cardView = cardView;
		this.footerText = footerText;
		this.subtitleText = subtitleText;
		this.valueText = valueText;
	}

	@NonNull
	@Override
	public FrameLayout getRoot() {
		return rootLayout;
	}

	/**
	 * Passing parent with attachToRoot false lets the root take layout params from parent without
	 * being added to it. When attachRoot is true the root is added with addView, so parent may be
	 * null only when attachRoot is false.
	 */
	@NonNull
	public static FeedBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachRoot) {
		View root = inflater.inflate(R.layout.m, parent, false);
		if (attachRoot) {
			parent.addView(root);
		}
		// The fresh root goes straight to bind, so a layout lacking any required id fails here
		// rather than later.
		return bind(root);
	}

	@NonNull
	public static FeedBinding bind(@NonNull View rootView) {
		// id is assigned before each lookup, so after a break it still holds the id that was not
		// found, and the message below reports exactly that one.
		int id;
		// Any absent view breaks out of this block to the throw below. Only a tree where all
		// thirteen lookups succeed reaches the return.
		missingId: {
			id = R.id.P;
			Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
			if (toolbar == null) {
				break missingId;
			}

			// The cast runs only after the toolbar is found. For a root that is not a FrameLayout,
			// ClassCastException appears only when the toolbar exists.
			FrameLayout container = (FrameLayout) rootView;

			id = R.id.j0;
			ImageView imageOne = ViewBindings.findChildViewById(rootView, id);
			if (imageOne == null) {
				break missingId;
			}

			id = R.id.m0;
			ImageView imageTwo = ViewBindings.findChildViewById(rootView, id);
			if (imageTwo == null) {
				break missingId;
			}

			id = R.id.o0;
			ImageView imageThree = ViewBindings.findChildViewById(rootView, id);
			if (imageThree == null) {
				break missingId;
			}

			id = R.id.N1;
			LinearLayout panelOne = ViewBindings.findChildViewById(rootView, id);
			if (panelOne == null) {
				break missingId;
			}

			id = R.id.O1;
			LinearLayout panelTwo = ViewBindings.findChildViewById(rootView, id);
			if (panelTwo == null) {
				break missingId;
			}

			id = R.id.n2;
			RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
			if (recyclerView == null) {
				break missingId;
			}

			id = R.id.q2;
			SwipeRefreshLayout refreshLayout = ViewBindings.findChildViewById(rootView, id);
			if (refreshLayout == null) {
				break missingId;
			}

			id = R.id.B3;
			CardView cardView = ViewBindings.findChildViewById(rootView, id);
			if (cardView == null) {
				break missingId;
			}

			id = R.id.H3;
			TextView titleText = ViewBindings.findChildViewById(rootView, id);
			if (titleText == null) {
				break missingId;
			}

			id = R.id.d4;
			TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
			if (subtitleText == null) {
				break missingId;
			}

			id = R.id.e4;
			TextView valueText = ViewBindings.findChildViewById(rootView, id);
			if (valueText == null) {
				break missingId;
			}

			id = R.id.f4;
			TextView footerText = ViewBindings.findChildViewById(rootView, id);
			if (footerText == null) {
				break missingId;
			}

			// container fills both the rootLayout slot and the container slot.
			return new FeedBinding(container, toolbar, container, imageOne, imageTwo, imageThree, panelOne, panelTwo, recyclerView, refreshLayout, cardView, titleText, subtitleText, valueText, footerText);
		}
		// getResourceName turns the int id into its package:type/entry name, so the message is
		// readable.
		String missingId = rootView.getResources().getResourceName(id);
		throw new NullPointerException("Missing required view with ID: ".concat(missingId));
	}
}
