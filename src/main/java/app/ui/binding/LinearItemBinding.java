/*
 * Binds a linear-rooted item with an icon and a title, and exposes the root as both rootView and
 * container. inflate builds the tree from its layout and hands it to bind. bind checks both
 * children and throws, naming the first one missing.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import world.letsgo.booster.android.R;

public final class LinearItemBinding implements androidx.viewbinding.ViewBinding {
    public final LinearLayout rootView;

    public final ImageView iconView;

    public final LinearLayout container;

    public final TextView titleView;

    public LinearItemBinding(LinearLayout rootView, ImageView iconView,
                                             LinearLayout container, TextView titleView) {
        this.rootView = rootView;
        this.iconView = iconView;
        this.container = container;
        this.titleView = titleView;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * parent only informs layout params during inflation. The root is attached by addView when
     * attachToParent is true, which needs a non-null parent.
     */
    public static LinearItemBinding inflate(LayoutInflater inflater, ViewGroup parent,
                                                           boolean attachToParent) {
        View root = inflater.inflate(R.layout.h, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * The icon lookup comes before the root cast, so a missing icon is reported before a wrong
     * root type could fail. After the cast, a null title leaves id at the title's id for the
     * message.
     */
    public static LinearItemBinding bind(View rootView) {
        int id;
        missingId: {
            id = R.id.l1;
            ImageView iconView = (ImageView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (iconView == null) {
                break missingId;
            }

            LinearLayout container = (LinearLayout) rootView;

            id = R.id.q3;
            TextView titleView = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (titleView == null) {
                break missingId;
            }

            return new LinearItemBinding((LinearLayout) rootView, iconView, container, titleView);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
