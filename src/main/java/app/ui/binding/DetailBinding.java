/*
 * Binds a frame-rooted detail layout with eight required children: four text views, two plain
 * views, an image and a LinearLayoutCompat. inflate creates the tree from its layout and calls
 * bind. bind either returns a binding holding every child or throws for the first one it cannot
 * find. The root is cast only when the binding is built, after all lookups have passed.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;

import world.letsgo.booster.android.R;

public final class DetailBinding implements androidx.viewbinding.ViewBinding {
    public final FrameLayout rootView;

    public final TextView titleView;

    public final TextView subtitleView;

    /**
     * Kept as a plain View, so bind accepts any view type under its id without a cast.
     */
    public final View dividerView;

    public final View footerDivider;

    public final ImageView arrowView;

    public final LinearLayoutCompat actionLayout;

    public final TextView priceView;

    public final TextView detailView;

    public DetailBinding(FrameLayout rootView, TextView titleView,
                                         TextView subtitleView, View dividerView,
                                         View footerDivider, ImageView arrowView,
                                         LinearLayoutCompat actionLayout,
                                         TextView priceView, TextView detailView) {
        this.rootView = rootView;
        this.titleView = titleView;
        this.subtitleView = subtitleView;
        this.dividerView = dividerView;
        this.footerDivider = footerDivider;
        this.arrowView = arrowView;
        this.actionLayout = actionLayout;
        this.priceView = priceView;
        this.detailView = detailView;
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * The inflater receives parent only so the root gets layout params suited to it. Attaching is
     * left to addView, so parent must be non-null when attachToParent is true.
     */
    public static DetailBinding inflate(LayoutInflater inflater, ViewGroup parent,
                                                       boolean attachToParent) {
        View root = inflater.inflate(R.layout.j, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * The eight lookups run in a fixed order, and each sets id before searching. If, say, the
     * first four succeed and the fifth returns null, the break leaves id at that fifth id and the
     * message names its resource. A view found under an id but of another type fails its cast with
     * ClassCastException instead.
     */
    public static DetailBinding bind(View rootView) {
        int id;
        missingId: {
            id = R.id.l;
            TextView titleView = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (titleView == null) {
                break missingId;
            }

            id = R.id.v;
            TextView subtitleView = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (subtitleView == null) {
                break missingId;
            }

            id = R.id.n1;
            View dividerView = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (dividerView == null) {
                break missingId;
            }

            id = R.id.o1;
            View footerDivider = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (footerDivider == null) {
                break missingId;
            }

            id = R.id.p1;
            ImageView arrowView = (ImageView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (arrowView == null) {
                break missingId;
            }

            id = R.id.s1;
            LinearLayoutCompat actionLayout = (LinearLayoutCompat) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (actionLayout == null) {
                break missingId;
            }

            id = R.id.Z3;
            TextView priceView = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (priceView == null) {
                break missingId;
            }

            id = R.id.a4;
            TextView detailView = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (detailView == null) {
                break missingId;
            }

            return new DetailBinding((FrameLayout) rootView, titleView, subtitleView, dividerView,
                    footerDivider, arrowView, actionLayout, priceView, detailView);
        }
        // getResourceName gives the full package:type/entry name, which the message appends after
        // the fixed prefix.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
