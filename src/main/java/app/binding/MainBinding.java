/*
 * Inflates or binds the main screen: a LinearLayout root containing a button, three embedded
 * sections, a SwipeRefreshLayout and a toolbar. bind resolves the children in a fixed order and
 * delegates each embedded section to its own binding class. HeaderBinding handles the header,
 * ListPanelBinding (which in turn binds a FrameBinding) handles the list panel, and PriceBinding
 * handles the price block. The resulting tree of bindings lets callers reach nested views, such as
 * listPanel.header.icon. A missing view in this layout, or in the ListPanelBinding or PriceBinding
 * subtrees, stops construction with a NullPointerException.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import app.ui.binding.HeaderBinding;

import world.letsgo.booster.android.R;

public final class MainBinding implements ViewBinding {

    public final LinearLayout rootView;

    public final Button button;

    public final HeaderBinding header;

    public final ListPanelBinding listPanel;

    public final PriceBinding priceBlock;

    public final LinearLayout content;

    public final SwipeRefreshLayout refreshLayout;

    public final Toolbar toolbar;

    public MainBinding(
            LinearLayout rootView,
            Button button,
            HeaderBinding header,
            ListPanelBinding listPanel,
            PriceBinding priceBlock,
            LinearLayout content,
            SwipeRefreshLayout refreshLayout,
            Toolbar toolbar) {
        this.rootView = rootView;
        this.button = button;
        this.header = header;
        this.listPanel = listPanel;
        this.priceBlock = priceBlock;
        this.content = content;
        this.refreshLayout = refreshLayout;
        this.toolbar = toolbar;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MainBinding inflate(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToRoot) {
        // The layout is inflated against the parent without attaching and is added explicitly only
        // when attachToRoot is true. In that case the parent must be non-null.
        View root = inflater.inflate(R.layout.C, parent, false);
        if (attachToRoot) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MainBinding bind(@NonNull View rootView) {
        int id;
        id = R.id.r;
        Button button = ViewBindings.findChildViewById(rootView, id);
        if (button != null) {
            id = R.id.h1;
            View headerView;
            if ((headerView = ViewBindings.findChildViewById(rootView, id)) != null) {
                // For each embedded section, the outer lookup only checks that the child exists;
                // its inside is checked by the nested bind. An exception from that nested bind
                // escapes from here and carries the inner ID.
                HeaderBinding header = HeaderBinding.bind(headerView);
                id = R.id.i1;
                View listPanelView;
                if ((listPanelView = ViewBindings.findChildViewById(rootView, id)) != null) {
                    ListPanelBinding listPanel = ListPanelBinding.bind(listPanelView);
                    id = R.id.B1;
                    View priceBlockView;
                    if ((priceBlockView = ViewBindings.findChildViewById(rootView, id)) != null) {
                        PriceBinding priceBlock = PriceBinding.bind(priceBlockView);

                        // The LinearLayout cast comes after the three nested binds, and the same
                        // reference becomes both rootView and content.
                        LinearLayout content = (LinearLayout) rootView;
                        id = R.id.g3;
                        SwipeRefreshLayout refreshLayout = ViewBindings.findChildViewById(rootView, id);
                        if (refreshLayout != null) {
                            id = R.id.D3;
                            Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
                            if (toolbar != null) {
                                // Reaching this point means all six direct lookups succeeded and
                                // every nested bind returned.
                                return new MainBinding(
                                        content,
                                        button,
                                        header,
                                        listPanel,
                                        priceBlock,
                                        content,
                                        refreshLayout,
                                        toolbar);
                            }
                        }
                    }
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }
}
