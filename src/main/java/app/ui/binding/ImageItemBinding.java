/*
 * Binds a frame-rooted item with an image and a text view, and exposes the root as both rootView
 * and container. It has no inflate, so it is built only from an existing view.
 */
package app.ui.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import world.letsgo.booster.android.R;

public final class ImageItemBinding implements androidx.viewbinding.ViewBinding {
    public final FrameLayout rootView;

    public final ImageView imageView;

    public final FrameLayout container;

    public final TextView textView;

    public ImageItemBinding(FrameLayout rootView, ImageView imageView,
                                            FrameLayout container, TextView textView) {
        this.rootView = rootView;
        this.imageView = imageView;
        this.container = container;
        this.textView = textView;
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * The image is looked up before the root is cast, and the text after it. So a missing image is
     * reported even when the root is not a FrameLayout, and a missing text leaves id at the text's
     * id for the message below.
     */
    public static ImageItemBinding bind(View rootView) {
        int id;
        missingId: {
            id = R.id.y0;
            ImageView imageView = (ImageView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (imageView == null) {
                break missingId;
            }

            FrameLayout container = (FrameLayout) rootView;

            id = R.id.O2;
            TextView textView = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (textView == null) {
                break missingId;
            }

            return new ImageItemBinding((FrameLayout) rootView, imageView, container, textView);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
