/*
 * Wraps one FrameLayout-rooted item that holds a title, an action button, an icon and a subtitle,
 * each found by id in bind. The first absent view ends bind with a NullPointerException naming its
 * id. Otherwise the returned binding has rootLayout and container set to the same root.
 */
package app.ui.binding;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import world.letsgo.booster.android.R;

/**
 * Only bind is offered. PlayWebPageBinding uses it for its included item, and the root must be a
 * FrameLayout.
 */
public final class ItemCardBinding implements ViewBinding {

	@NonNull
	public final Button actionButton;

	@NonNull
	public final FrameLayout container;

	@NonNull
	public final ImageView iconView;

	@NonNull
	public final FrameLayout rootLayout;

	@NonNull
	public final TextView subtitleText;

	@NonNull
	public final TextView titleText;

	/**
	 * The argument order differs from the field order. bind supplies the root for both rootLayout
	 * and container.
	 */
	public ItemCardBinding(@NonNull FrameLayout rootLayout, @NonNull TextView titleText, @NonNull Button actionButton, @NonNull ImageView iconView, @NonNull FrameLayout container, @NonNull TextView subtitleText) {
		this.rootLayout = rootLayout;
		this.actionButton = actionButton;
		this.container = container;
		this.iconView = iconView;
		this.subtitleText = subtitleText;
		this.titleText = titleText;
	}

	@NonNull
	@Override
	public FrameLayout getRoot() {
		return rootLayout;
	}

	@NonNull
	public static ItemCardBinding bind(@NonNull View rootView) {
		int id;
		// Each break leaves id holding the id just searched, which is the one the error message
		// names.
		missingId: {
			id = R.id.y;
			TextView titleText = ViewBindings.findChildViewById(rootView, id);
			if (titleText == null) {
				break missingId;
			}

			id = R.id.z;
			Button actionButton = ViewBindings.findChildViewById(rootView, id);
			if (actionButton == null) {
				break missingId;
			}

			id = R.id.F0;
			ImageView iconView = ViewBindings.findChildViewById(rootView, id);
			if (iconView == null) {
				break missingId;
			}

			// The cast follows three successful lookups. A root of the wrong type shows up as
			// ClassCastException only when the title, button and icon are all present.
			FrameLayout container = (FrameLayout) rootView;

			id = R.id.S2;
			TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
			if (subtitleText == null) {
				break missingId;
			}

			// container is passed twice, as rootLayout and as container.
			return new ItemCardBinding(container, titleText, actionButton, iconView, container, subtitleText);
		}
		String missingId = rootView.getResources().getResourceName(id);
		throw new NullPointerException("Missing required view with ID: ".concat(missingId));
	}
}
