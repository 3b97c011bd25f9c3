/*
 * Binds a larger FrameLayout-rooted layout: an image, an included header bound as a
 * ScrollListBinding, four linear rows, a SwipeRefreshLayout, a HorizontalTextView and three text
 * views. bind checks ten IDs one after another and binds the include as soon as it is found. The
 * first absent ID ends the walk with a NullPointerException carrying its resource name. On success
 * every field is filled from the given root, which getRoot returns.
 */
package app.ui.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import world.letsgo.booster.android.R;
import world.letsgo.booster.android.pages.purchase.HorizontalTextView;

public final class SwipeRefreshBinding implements ViewBinding {
    @NonNull
    public final FrameLayout rootView;

    @NonNull
    public final ImageView image;

    /**
     * Holds the nested binding for the included header rather than the header view itself.
     */
    @NonNull
    public final ScrollListBinding header;

    @NonNull
    public final LinearLayout row1;

    @NonNull
    public final LinearLayout row2;

    @NonNull
    public final LinearLayout row3;

    @NonNull
    public final LinearLayout row4;

    @NonNull
    public final SwipeRefreshLayout swipeRefresh;

    @NonNull
    public final HorizontalTextView tabText;

    @NonNull
    public final TextView label1;

    @NonNull
    public final TextView label2;

    @NonNull
    public final TextView label3;

    /**
     * The twelve parameters map one to one onto the twelve fields, in the same order.
     */
    public SwipeRefreshBinding(@NonNull FrameLayout rootView, @NonNull ImageView image,
            @NonNull ScrollListBinding header, @NonNull LinearLayout row1,
            @NonNull LinearLayout row2, @NonNull LinearLayout row3, @NonNull LinearLayout row4,
            @NonNull SwipeRefreshLayout swipeRefresh, @NonNull HorizontalTextView tabText,
            @NonNull TextView label1, @NonNull TextView label2, @NonNull TextView label3) {
        this.rootView = rootView;
        this.image = image;
        this.header = header;
        this.row1 = row1;
        this.row2 = row2;
        this.row3 = row3;
        this.row4 = row4;
        this.swipeRefresh = swipeRefresh;
        this.tabText = tabText;
        this.label1 = label1;
        this.label2 = label2;
        this.label3 = label3;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static SwipeRefreshBinding bind(@NonNull View rootView) {
        // A missing required child breaks out and is reported by its resource name.
        int id;
        missingId: {
            // id is overwritten before each of the ten lookups; if, say, the first six succeed and
            // R.id.G2 finds nothing, id still holds R.id.G2 at the break and the message names it.
            id = R.id.q0;
            ImageView image = ViewBindings.findChildViewById(rootView, id);
            if (image == null) {
                break missingId;
            }

            id = R.id.Z0;
            View header = ViewBindings.findChildViewById(rootView, id);
            if (header == null) {
                break missingId;
            }
            // Any failure while binding the include passes out of ScrollListBinding.bind uncaught,
            // and none of the later lookups run.
            ScrollListBinding bindheader = ScrollListBinding.bind(header);

            id = R.id.w1;
            // The four rows are looked up one by one, so a layout that lacks any of them cannot be
            // bound at all.
            LinearLayout row1 = ViewBindings.findChildViewById(rootView, id);
            if (row1 == null) {
                break missingId;
            }

            id = R.id.C1;
            LinearLayout row2 = ViewBindings.findChildViewById(rootView, id);
            if (row2 == null) {
                break missingId;
            }

            id = R.id.D1;
            LinearLayout row3 = ViewBindings.findChildViewById(rootView, id);
            if (row3 == null) {
                break missingId;
            }

            id = R.id.H1;
            LinearLayout row4 = ViewBindings.findChildViewById(rootView, id);
            if (row4 == null) {
                break missingId;
            }

            id = R.id.D2;
            SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
            if (swipeRefresh == null) {
                break missingId;
            }

            id = R.id.G2;
            HorizontalTextView tabText = ViewBindings.findChildViewById(rootView, id);
            if (tabText == null) {
                break missingId;
            }

            id = R.id.J3;
            TextView label1 = ViewBindings.findChildViewById(rootView, id);
            if (label1 == null) {
                break missingId;
            }

            id = R.id.T3;
            TextView label2 = ViewBindings.findChildViewById(rootView, id);
            if (label2 == null) {
                break missingId;
            }

            id = R.id.W3;
            TextView label3 = ViewBindings.findChildViewById(rootView, id);
            if (label3 == null) {
                break missingId;
            }

            // The root cast happens last, so a root that is not a FrameLayout is detected only
            // after all ten children were found.
            return new SwipeRefreshBinding((FrameLayout) rootView, image, bindheader, row1, row2,
                    row3, row4, swipeRefresh, tabText, label1, label2, label3);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
