/*
 * Binds the LinearLayout panel from R.layout.n, which holds an action button, an icon, a
 * RecyclerView and a title. inflate builds the tree and calls bind. bind finds each child by id,
 * stops with a NullPointerException naming the first absent one, and stores the root as both
 * rootLayout and container.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import world.letsgo.booster.android.R;

public final class RecyclerPanelBinding implements ViewBinding {

	@NonNull
	public final Button actionButton;

	@NonNull
	public final LinearLayout container;

	@NonNull
	public final ImageView iconView;

	@NonNull
	public final LinearLayout rootLayout;

	@NonNull
	public final RecyclerView recyclerView;

	@NonNull
	public final TextView titleText;

	/**
	 * Arguments come in a different order from the fields. bind gives the root for both rootLayout
	 * and container.
	 */
	public RecyclerPanelBinding(@NonNull LinearLayout rootLayout, @NonNull Button actionButton, @NonNull LinearLayout container, @NonNull ImageView iconView, @NonNull RecyclerView recyclerView, @NonNull TextView titleText) {
		this.rootLayout = rootLayout;
		this.actionButton = actionButton;
		this.container = container;
		this.iconView = iconView;
		this.recyclerView = recyclerView;
		this.titleText = titleText;
	}

	@NonNull
	@Override
	public LinearLayout getRoot() {
		return rootLayout;
	}

	/**
	 * attachToRoot stays false during inflation, so the root only picks up parent's layout params.
	 * attachRoot true then calls addView on parent, which must be non-null.
	 */
	@NonNull
	public static RecyclerPanelBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachRoot) {
		View root = inflater.inflate(R.layout.n, parent, false);
		if (attachRoot) {
			parent.addView(root);
		}
		return bind(root);
	}

	@NonNull
	public static RecyclerPanelBinding bind(@NonNull View rootView) {
		int id;
		// id is updated before every lookup, so a break leaves it on the missing view's id for the
		// throw below.
		missingId: {
			id = R.id.h;
			Button actionButton = ViewBindings.findChildViewById(rootView, id);
			if (actionButton == null) {
				break missingId;
			}

			// The cast runs once the button is found, so a non-LinearLayout root surfaces as
			// ClassCastException at this point.
			LinearLayout container = (LinearLayout) rootView;

			id = R.id.x0;
			ImageView iconView = ViewBindings.findChildViewById(rootView, id);
			if (iconView == null) {
				break missingId;
			}

			id = R.id.o2;
			RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
			if (recyclerView == null) {
				break missingId;
			}

			id = R.id.M2;
			TextView titleText = ViewBindings.findChildViewById(rootView, id);
			if (titleText == null) {
				break missingId;
			}

			// container is passed twice, as rootLayout and as container.
			return new RecyclerPanelBinding(container, actionButton, container, iconView, recyclerView, titleText);
		}
		String missingId = rootView.getResources().getResourceName(id);
		throw new NullPointerException("Missing required view with ID: ".concat(missingId));
	}
}
