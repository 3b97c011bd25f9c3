/*
 * Binds a profile section whose FrameLayout root holds an image, a nested scrolling list, four row
 * containers, a SwipeRefreshLayout, a HorizontalTextView and three text views. bind runs these
 * eleven lookups in a fixed order and builds the binding only when every one resolves. It
 * delegates the scrolling part to ScrollBinding.bind, so that section's RecyclerView is checked
 * too. DetailBinding reaches this class by binding one of its own children, so a failure here
 * surfaces as the exception from a DetailBinding bind call.
 */
package app.binding;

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

public final class ProfileBinding implements ViewBinding {

    public final FrameLayout rootView;

    public final ImageView avatar;

    public final ScrollBinding scrollContent;

    public final LinearLayout rowOne;

    public final LinearLayout rowTwo;

    public final LinearLayout rowThree;

    public final LinearLayout rowFour;

    public final SwipeRefreshLayout refreshLayout;

    public final HorizontalTextView horizontalText;

    public final TextView textOne;

    public final TextView textTwo;

    public final TextView textThree;

    /**
     * The constructor stores whatever it is given without checks; only bind ensures that every
     * field is non-null.
     */
    public ProfileBinding(
            FrameLayout rootView,
            ImageView avatar,
            ScrollBinding scrollContent,
            LinearLayout rowOne,
            LinearLayout rowTwo,
            LinearLayout rowThree,
            LinearLayout rowFour,
            SwipeRefreshLayout refreshLayout,
            HorizontalTextView horizontalText,
            TextView textOne,
            TextView textTwo,
            TextView textThree) {
        this.rootView = rootView;
        this.avatar = avatar;
        this.scrollContent = scrollContent;
        this.rowOne = rowOne;
        this.rowTwo = rowTwo;
        this.rowThree = rowThree;
        this.rowFour = rowFour;
        this.refreshLayout = refreshLayout;
        this.horizontalText = horizontalText;
        this.textOne = textOne;
        this.textTwo = textTwo;
        this.textThree = textThree;
    }

    @NonNull
    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ProfileBinding bind(@NonNull View rootView) {
        // id tracks the current lookup, so the single throw after the nested ifs reports the first
        // missing view. For instance, if the image, the scroll section and the first two rows are
        // found but R.id.d2 is not, the message names R.id.d2 and the six later lookups never run.
        int id;
        id = R.id.L0;
        ImageView avatar = ViewBindings.findChildViewById(rootView, id);
        if (avatar != null) {
            id = R.id.z1;
            View scrollView;
            if ((scrollView = ViewBindings.findChildViewById(rootView, id)) != null) {
                // When its RecyclerView is absent, ScrollBinding.bind throws its own
                // NullPointerException naming R.id.R2 rather than R.id.z1, and that exception
                // leaves this method directly.
                ScrollBinding scrollContent = ScrollBinding.bind(scrollView);
                id = R.id.V1;
                LinearLayout rowOne = ViewBindings.findChildViewById(rootView, id);
                if (rowOne != null) {
                    id = R.id.b2;
                    LinearLayout rowTwo = ViewBindings.findChildViewById(rootView, id);
                    if (rowTwo != null) {
                        id = R.id.d2;
                        LinearLayout rowThree = ViewBindings.findChildViewById(rootView, id);
                        if (rowThree != null) {
                            id = R.id.h2;
                            LinearLayout rowFour = ViewBindings.findChildViewById(rootView, id);
                            if (rowFour != null) {
                                id = R.id.h3;
                                // findChildViewById searches all views below the root, not just
                                // its direct children. So the SwipeRefreshLayout, like the rows,
                                // can sit at any depth inside the FrameLayout.
                                SwipeRefreshLayout refreshLayout = ViewBindings.findChildViewById(rootView, id);
                                if (refreshLayout != null) {
                                    id = R.id.k3;
                                    // The result is cast to HorizontalTextView, so a view of
                                    // another class under R.id.k3 causes ClassCastException
                                    // instead of reaching the null check.
                                    HorizontalTextView horizontalText = ViewBindings.findChildViewById(rootView, id);
                                    if (horizontalText != null) {
                                        id = R.id.m4;
                                        TextView textOne = ViewBindings.findChildViewById(rootView, id);
                                        if (textOne != null) {
                                            id = R.id.x4;
                                            TextView textTwo = ViewBindings.findChildViewById(rootView, id);
                                            if (textTwo != null) {
                                                id = R.id.C4;
                                                TextView textThree = ViewBindings.findChildViewById(rootView, id);
                                                if (textThree != null) {
                                                    // The FrameLayout cast runs last, so a wrong root
                                                    // type is only detected after all eleven children
                                                    // are found.
                                                    return new ProfileBinding(
                                                            (FrameLayout) rootView,
                                                            avatar,
                                                            scrollContent,
                                                            rowOne,
                                                            rowTwo,
                                                            rowThree,
                                                            rowFour,
                                                            refreshLayout,
                                                            horizontalText,
                                                            textOne,
                                                            textTwo,
                                                            textThree);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }
}
