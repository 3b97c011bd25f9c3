/*
 * Binds a frame-rooted row of five text views. inflate builds it from its layout and calls bind.
 * bind searches the root for each text view in turn and either returns them all or throws for the
 * first missing one.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import world.letsgo.booster.android.R;

public final class InfoRowBinding implements androidx.viewbinding.ViewBinding {
    public final FrameLayout rootView;

    public final TextView labelView;

    public final TextView valueView;

    public final TextView hintView;

    public final TextView statusView;

    public final TextView footerView;

    public InfoRowBinding(FrameLayout rootView, TextView labelView,
                                          TextView valueView, TextView hintView,
                                          TextView statusView, TextView footerView) {
        this.rootView = rootView;
        this.labelView = labelView;
        this.valueView = valueView;
        this.hintView = hintView;
        this.statusView = statusView;
        this.footerView = footerView;
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Giving parent to the inflater without attaching yields the inflated root with layout params
     * for parent. addView attaches it only when asked, so parent may be null only when
     * attachToParent is false.
     */
    public static InfoRowBinding inflate(LayoutInflater inflater, ViewGroup parent,
                                                        boolean attachToParent) {
        View root = inflater.inflate(R.layout.d, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Every lookup sets id before searching, so after a break id names the lookup that failed. For
     * example, if the first three succeed and the fourth returns null, the message names the
     * fourth id's resource.
     */
    public static InfoRowBinding bind(View rootView) {
        int id;
        missingId: {
            id = R.id.n3;
            TextView labelView = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (labelView == null) {
                break missingId;
            }

            id = R.id.p3;
            TextView valueView = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (valueView == null) {
                break missingId;
            }

            // Lookups are scoped to this root, so this id also being used by LinearItemBinding for
            // its title does not mix the two layouts.
            id = R.id.q3;
            TextView hintView = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (hintView == null) {
                break missingId;
            }

            id = R.id.r3;
            TextView statusView = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (statusView == null) {
                break missingId;
            }

            id = R.id.X3;
            TextView footerView = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (footerView == null) {
                break missingId;
            }

            return new InfoRowBinding((FrameLayout) rootView, labelView, valueView, hintView,
                    statusView, footerView);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
