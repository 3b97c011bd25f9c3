/*
 * Binds an already-inflated tree whose root is a FrameLayout holding one required ImageView. bind
 * is the only entry point, and it stores the root as both rootLayout and container.
 */
package app.ui.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import world.letsgo.booster.android.R;

public final class ImageOverlayBinding implements ViewBinding {

	@NonNull
	public final FrameLayout rootLayout;

	@NonNull
	public final FrameLayout container;

	@NonNull
	public final ImageView imageView;

	public ImageOverlayBinding(@NonNull FrameLayout rootLayout, @NonNull FrameLayout container, @NonNull ImageView imageView) {
		this.rootLayout = rootLayout;
		this.container = container;
		this.imageView = imageView;
	}

	@NonNull
	@Override
	public FrameLayout getRoot() {
		return rootLayout;
	}

	@NonNull
	public static ImageOverlayBinding bind(@NonNull View rootView) {
		// The cast runs before the lookup. A root of another type fails with ClassCastException
		// before any id is searched.
		FrameLayout container = (FrameLayout) rootView;
		int id = R.id.p0;
		ImageView imageView = ViewBindings.findChildViewById(rootView, id);
		if (imageView == null) {
			// The missing id is reported by name, in the same message form as the other bindings.
			String missingId = rootView.getResources().getResourceName(id);
			throw new NullPointerException("Missing required view with ID: ".concat(missingId));
		}

		return new ImageOverlayBinding(container, container, imageView);
	}
}
