/*
 * Binds a FrameLayout-rooted layout containing a header row, a NestedScrollView, a RecyclerView
 * and a text view. bind looks the four children up in order and either returns a binding holding
 * them or throws naming the first ID not found. There is no inflate method, so the root must come
 * from elsewhere.
 */
package app.ui.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import world.letsgo.booster.android.R;

public final class ScrollableListBinding implements ViewBinding {
    @NonNull
    public final FrameLayout rootView;

    @NonNull
    public final NestedScrollView scrollView;

    @NonNull
    public final RecyclerView list;

    @NonNull
    public final LinearLayout header;

    @NonNull
    public final TextView emptyText;

    /**
     * The constructor takes header before scrollView while the fields are declared in the other
     * order, so callers building a binding by hand must follow the parameter list, not the field
     * list.
     */
    public ScrollableListBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout header,
            @NonNull NestedScrollView scrollView, @NonNull RecyclerView list,
            @NonNull TextView emptyText) {
        this.rootView = rootView;
        this.scrollView = scrollView;
        this.list = list;
        this.header = header;
        this.emptyText = emptyText;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ScrollableListBinding bind(@NonNull View rootView) {
        // A missing required child breaks out and is reported by its resource name.
        int id;
        missingId: {
            id = R.id.A1;
            // Lookups go header, scroll view, list, then text; when several are missing, only the
            // first in this order is reported.
            LinearLayout header = ViewBindings.findChildViewById(rootView, id);
            if (header == null) {
                break missingId;
            }

            id = R.id.U1;
            NestedScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
            if (scrollView == null) {
                break missingId;
            }

            id = R.id.h2;
            RecyclerView list = ViewBindings.findChildViewById(rootView, id);
            if (list == null) {
                break missingId;
            }

            id = R.id.U3;
            TextView emptyText = ViewBindings.findChildViewById(rootView, id);
            if (emptyText == null) {
                break missingId;
            }

            // The RecyclerView is stored as found; setting an adapter or layout manager is left to
            // the code holding the binding.
            return new ScrollableListBinding((FrameLayout) rootView, header, scrollView, list,
                    emptyText);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
