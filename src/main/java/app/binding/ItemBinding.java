/*
 * Binds an item layout whose FrameLayout root holds a title, a button, an image and a caption.
 * bind looks these up one by one and stores the root as both rootView and container, which are the
 * same object.
 */
package app.binding;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import world.letsgo.booster.android.R;

public final class ItemBinding implements ViewBinding {

    public final FrameLayout rootView;

    public final TextView titleText;

    public final Button button;

    public final ImageView icon;

    public final FrameLayout container;

    public final TextView caption;

    public ItemBinding(
            FrameLayout rootView,
            TextView titleText,
            Button button,
            ImageView icon,
            FrameLayout container,
            TextView caption) {
        this.rootView = rootView;
        this.titleText = titleText;
        this.button = button;
        this.icon = icon;
        this.container = container;
        this.caption = caption;
    }

    @NonNull
    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemBinding bind(@NonNull View rootView) {
        // Lookups run in the order title, button, image, caption, and the first absent one ends
        // the search. That view is named in the NullPointerException: a missing button gives
        // R.id.O even when the caption is missing too.
        int id;
        id = R.id.N;
        TextView titleText = ViewBindings.findChildViewById(rootView, id);
        if (titleText != null) {
            id = R.id.O;
            Button button = ViewBindings.findChildViewById(rootView, id);
            if (button != null) {
                id = R.id.b1;
                ImageView icon = ViewBindings.findChildViewById(rootView, id);
                if (icon != null) {
                    // The root is cast only after three children are found. So if the title is
                    // missing and the root is not a FrameLayout, the caller sees
                    // NullPointerException, not ClassCastException.
                    FrameLayout container = (FrameLayout) rootView;
                    id = R.id.s3;
                    TextView caption = ViewBindings.findChildViewById(rootView, id);
                    if (caption != null) {
                        return new ItemBinding(
                                container,
                                titleText,
                                button,
                                icon,
                                container,
                                caption);
                    }
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }
}
