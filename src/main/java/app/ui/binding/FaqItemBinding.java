/*
 * Binds a linear-rooted item with a frame container, an icon, two text views and a
 * NoPaddingTextView. inflate builds it from its layout and passes the root to bind. bind checks
 * the five children in order and throws, naming the first missing one.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import world.letsgo.booster.android.R;
import world.letsgo.booster.android.pages.home.faq.NoPaddingTextView;

public final class FaqItemBinding implements androidx.viewbinding.ViewBinding {
    public final LinearLayout rootView;

    public final FrameLayout container;

    public final ImageView icon;

    public final TextView titleView;

    public final TextView subtitleView;

    /**
     * Typed as the custom text view, so bind casts the found view to it; a plain TextView under
     * that id would fail the cast.
     */
    public final NoPaddingTextView contentView;

    public FaqItemBinding(LinearLayout rootView, FrameLayout container,
                                          ImageView icon, TextView titleView,
                                          TextView subtitleView,
                                          NoPaddingTextView contentView) {
        this.rootView = rootView;
        this.container = container;
        this.icon = icon;
        this.titleView = titleView;
        this.subtitleView = subtitleView;
        this.contentView = contentView;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * parent is given to the inflater for layout params only, and the root is added afterwards
     * when attachToParent is true. A null parent therefore works only when attachToParent is
     * false.
     */
    public static FaqItemBinding inflate(LayoutInflater inflater, ViewGroup parent,
                                                        boolean attachToParent) {
        View root = inflater.inflate(R.layout.y, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Each step sets id, looks up that child and breaks on null. On success the root is cast to
     * LinearLayout while the binding is built, so a root of another type throws ClassCastException
     * only after all five children are found.
     */
    public static FaqItemBinding bind(View rootView) {
        int id;
        missingId: {
            id = R.id.Z;
            FrameLayout container = (FrameLayout) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (container == null) {
                break missingId;
            }

            id = R.id.r0;
            ImageView icon = (ImageView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (icon == null) {
                break missingId;
            }

            id = R.id.K2;
            TextView titleView = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (titleView == null) {
                break missingId;
            }

            id = R.id.L2;
            TextView subtitleView = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (subtitleView == null) {
                break missingId;
            }

            id = R.id.N2;
            NoPaddingTextView contentView = (NoPaddingTextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (contentView == null) {
                break missingId;
            }

            return new FaqItemBinding((LinearLayout) rootView, container, icon, titleView,
                    subtitleView, contentView);
        }
        // Reached only through a break, at which point id is the lookup that returned null.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
