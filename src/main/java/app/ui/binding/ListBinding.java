/*
 * Binds a relative-rooted screen with a nested binding, a RecyclerView and a ScrollView. bind
 * finds the nested root first and hands it to ImageOverlayBinding.bind. It then casts the root,
 * finds the list and scroll views, and throws for the first missing child.
 */
package app.ui.binding;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.recyclerview.widget.RecyclerView;

import world.letsgo.booster.android.R;

public final class ListBinding implements androidx.viewbinding.ViewBinding {
    public final RelativeLayout rootView;

    /**
     * Built by ImageOverlayBinding.bind from the child found under its id, so that child's own
     * views are reached through it rather than through this class.
     */
    public final ImageOverlayBinding toolbarBinding;

    public final RelativeLayout container;

    public final RecyclerView recyclerView;

    public final ScrollView scrollView;

    public ListBinding(RelativeLayout rootView,
                                       ImageOverlayBinding toolbarBinding,
                                       RelativeLayout container,
                                       RecyclerView recyclerView, ScrollView scrollView) {
        this.rootView = rootView;
        this.toolbarBinding = toolbarBinding;
        this.container = container;
        this.recyclerView = recyclerView;
        this.scrollView = scrollView;
    }

    @Override
    public RelativeLayout getRoot() {
        return rootView;
    }

    /**
     * On a null lookup the block breaks with id at that lookup, so the message names which child
     * is missing. The root is cast twice, once for container and once for rootView, and both casts
     * give the same object.
     */
    public static ListBinding bind(View rootView) {
        int id;
        missingId: {
            id = R.id.J0;
            View toolbarView = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (toolbarView == null) {
                break missingId;
            }
            // Any exception this nested call throws leaves this method before the root cast and
            // the two later lookups run.
            ImageOverlayBinding toolbarBinding = ImageOverlayBinding.bind(toolbarView);

            RelativeLayout container = (RelativeLayout) rootView;

            id = R.id.l2;
            RecyclerView recyclerView = (RecyclerView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (recyclerView == null) {
                break missingId;
            }

            id = R.id.v2;
            ScrollView scrollView = (ScrollView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (scrollView == null) {
                break missingId;
            }

            return new ListBinding((RelativeLayout) rootView, toolbarBinding, container, recyclerView,
                    scrollView);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
