/*
 * Binds a SlidingButtonView-rooted item with a title and a nested CheckItemBinding. inflate builds
 * the tree and calls bind. bind casts the root, finds the title, then finds the nested root and
 * binds it with CheckItemBinding.bind.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import world.letsgo.booster.android.R;
import world.letsgo.booster.android.pages.purchase.paychannel.SlidingButtonView;

public final class SlidingItemBinding implements androidx.viewbinding.ViewBinding {
    public final SlidingButtonView rootView;

    public final SlidingButtonView contentView;

    public final TextView titleView;

    /**
     * Holds the check row's own typed references, so its children are reached through it rather
     * than through this class.
     */
    public final CheckItemBinding actions;

    public SlidingItemBinding(SlidingButtonView rootView,
                                              SlidingButtonView contentView,
                                              TextView titleView, CheckItemBinding actions) {
        this.rootView = rootView;
        this.contentView = contentView;
        this.titleView = titleView;
        this.actions = actions;
    }

    @Override
    public SlidingButtonView getRoot() {
        return rootView;
    }

    public static SlidingItemBinding inflate(LayoutInflater inflater, ViewGroup parent,
                                                            boolean attachToParent) {
        View root = inflater.inflate(R.layout.e, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static SlidingItemBinding bind(View rootView) {
        int id;
        missingId: {
            // This cast runs first, so a root of another type throws ClassCastException before any
            // lookup. contentView and rootView end up as the same object.
            SlidingButtonView contentView = (SlidingButtonView) rootView;

            id = R.id.O;
            TextView titleView = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (titleView == null) {
                break missingId;
            }

            id = R.id.N0;
            View actions = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (actions == null) {
                break missingId;
            }
            // A child missing inside the nested row throws from CheckItemBinding.bind with that
            // row's id, not from the message below.
            CheckItemBinding binding = CheckItemBinding.bind(actions);

            return new SlidingItemBinding((SlidingButtonView) rootView, contentView, titleView, binding
            );
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
