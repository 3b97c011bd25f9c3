/*
 * Binds a panel whose RelativeLayout root holds a header, a RecyclerView and a ScrollView. The
 * header child is bound through FrameBinding.bind, which gives nested access to its image, and the
 * root is stored as both rootView and container. bind returns only when every part is present,
 * including the header's own child.
 */
package app.binding;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import world.letsgo.booster.android.R;

public final class ListPanelBinding implements ViewBinding {

    public final RelativeLayout rootView;

    public final FrameBinding header;

    public final RelativeLayout container;

    public final RecyclerView recyclerView;

    public final ScrollView scrollView;

    public ListPanelBinding(
            RelativeLayout rootView,
            FrameBinding header,
            RelativeLayout container,
            RecyclerView recyclerView,
            ScrollView scrollView) {
        this.rootView = rootView;
        this.header = header;
        this.container = container;
        this.recyclerView = recyclerView;
        this.scrollView = scrollView;
    }

    @NonNull
    @Override
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ListPanelBinding bind(@NonNull View rootView) {
        int id;
        id = R.id.g1;
        View headerView;
        if ((headerView = ViewBindings.findChildViewById(rootView, id)) != null) {
            // Any failure inside FrameBinding.bind propagates from there and names the header's
            // inner ID rather than R.id.g1.
            FrameBinding header = FrameBinding.bind(headerView);

            // This cast comes after the header is bound, so a missing header is reported before a
            // wrong root type.
            RelativeLayout container = (RelativeLayout) rootView;
            id = R.id.Q2;
            RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
            if (recyclerView != null) {
                id = R.id.a3;
                ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
                if (scrollView != null) {
                    // container and rootView are passed the same reference.
                    return new ListPanelBinding(
                            container,
                            header,
                            container,
                            recyclerView,
                            scrollView);
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }
}
