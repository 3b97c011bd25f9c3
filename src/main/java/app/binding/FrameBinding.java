/*
 * Binds a FrameLayout whose single required child is an ImageView. It exposes the root twice, as
 * rootView and frame (the same object), plus the image. ListPanelBinding uses it for its nested
 * header.
 */
package app.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import world.letsgo.booster.android.R;

public final class FrameBinding implements ViewBinding {

    public final FrameLayout rootView;

    public final FrameLayout frame;

    public final ImageView icon;

    public FrameBinding(
            FrameLayout rootView,
            FrameLayout frame,
            ImageView icon) {
        this.rootView = rootView;
        this.frame = frame;
        this.icon = icon;
    }

    @NonNull
    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FrameBinding bind(@NonNull View rootView) {
        int id;
        // The cast happens before the lookup, so a root that is not a FrameLayout fails with
        // ClassCastException even if the image exists.
        FrameLayout frame = (FrameLayout) rootView;
        id = R.id.J0;
        ImageView icon = ViewBindings.findChildViewById(rootView, id);
        if (icon != null) {
            return new FrameBinding(
                    frame,
                    frame,
                    icon);
        }
        // When no image is found under the root, the message names R.id.J0.
        throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }
}
