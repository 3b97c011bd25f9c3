/*
 * Inflates or binds a FrameLayout root holding three text views. inflate creates the tree from its
 * layout and passes it to bind, which checks the three children in order and throws, naming the
 * first one that is missing. getRoot returns the root for placement.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import world.letsgo.booster.android.R;

public final class StatsBinding implements ViewBinding {

    public final FrameLayout rootView;

    public final TextView statOne;

    public final TextView statTwo;

    public final TextView statThree;

    public StatsBinding(
            FrameLayout rootView,
            TextView statOne,
            TextView statTwo,
            TextView statThree) {
        this.rootView = rootView;
        this.statOne = statOne;
        this.statTwo = statTwo;
        this.statThree = statThree;
    }

    @NonNull
    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static StatsBinding inflate(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToRoot) {
        // Passing false here uses the parent only as the source of layout params. The explicit
        // addView below does the attaching and requires a non-null parent when attachToRoot is
        // true.
        View root = inflater.inflate(R.layout.I, parent, false);
        if (attachToRoot) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static StatsBinding bind(@NonNull View rootView) {
        // If statOne is found but statTwo is missing, id still holds R.id.D4 when the throw runs,
        // so the message names that view.
        int id;
        id = R.id.b4;
        TextView statOne = ViewBindings.findChildViewById(rootView, id);
        if (statOne != null) {
            id = R.id.D4;
            TextView statTwo = ViewBindings.findChildViewById(rootView, id);
            if (statTwo != null) {
                id = R.id.I4;
                TextView statThree = ViewBindings.findChildViewById(rootView, id);
                if (statThree != null) {
                    // The root is cast to FrameLayout only after all three text views are found.
                    return new StatsBinding(
                            (FrameLayout) rootView,
                            statOne,
                            statTwo,
                            statThree);
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }
}
