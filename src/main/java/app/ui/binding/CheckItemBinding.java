/*
 * Binds a frame-rooted row holding a check box, an image and two text views, and exposes the root
 * as both rootView and container. It has no inflate, so it is always built from an existing tree;
 * SlidingItemBinding.bind uses it on a child it has already found.
 */
package app.ui.binding;

import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import world.letsgo.booster.android.R;

public final class CheckItemBinding implements androidx.viewbinding.ViewBinding {
    public final FrameLayout rootView;

    public final CheckBox checkBox;

    public final FrameLayout container;

    public final ImageView iconView;

    public final TextView titleView;

    public final TextView subtitleView;

    public CheckItemBinding(FrameLayout rootView, CheckBox checkBox,
                                            FrameLayout container, ImageView iconView,
                                            TextView titleView, TextView subtitleView) {
        this.rootView = rootView;
        this.checkBox = checkBox;
        this.container = container;
        this.iconView = iconView;
        this.titleView = titleView;
        this.subtitleView = subtitleView;
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Looks up the check box first, then casts the root, then finds the image and both texts. The
     * first null result stops the block with id still set to that lookup, and the code after the
     * block turns it into an exception.
     */
    public static CheckItemBinding bind(View rootView) {
        int id;
        missingId: {
            id = R.id.D;
            CheckBox checkBox = (CheckBox) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (checkBox == null) {
                break missingId;
            }

            // This cast comes after the first lookup, so a missing check box is reported before a
            // root of the wrong type would raise ClassCastException.
            FrameLayout container = (FrameLayout) rootView;

            id = R.id.t0;
            ImageView iconView = (ImageView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (iconView == null) {
                break missingId;
            }

            id = R.id.l3;
            TextView titleView = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (titleView == null) {
                break missingId;
            }

            id = R.id.m3;
            TextView subtitleView = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (subtitleView == null) {
                break missingId;
            }

            return new CheckItemBinding((FrameLayout) rootView, checkBox, container, iconView,
                    titleView, subtitleView);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
