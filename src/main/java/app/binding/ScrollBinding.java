/*
 * Binds a NestedScrollView root that must contain a RecyclerView and gives typed access to both.
 * ProfileBinding builds it from one of its children, so a missing list here also stops the profile
 * bind.
 */
package app.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import world.letsgo.booster.android.R;

public final class ScrollBinding implements ViewBinding {

    public final NestedScrollView rootView;

    public final RecyclerView recyclerView;

    public ScrollBinding(
            NestedScrollView rootView,
            RecyclerView recyclerView) {
        this.rootView = rootView;
        this.recyclerView = recyclerView;
    }

    @NonNull
    @Override
    public NestedScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static ScrollBinding bind(@NonNull View rootView) {
        int id;
        id = R.id.R2;
        // If no RecyclerView with R.id.R2 sits below the root, the throw below names that ID. The
        // root is cast to NestedScrollView only on success.
        RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
        if (recyclerView != null) {
            return new ScrollBinding(
                    (NestedScrollView) rootView,
                    recyclerView);
        }
        throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }
}
