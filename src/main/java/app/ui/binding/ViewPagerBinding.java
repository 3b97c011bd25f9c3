/*
 * Binds a FrameLayout-rooted layout with a ViewPager2 and an included layout bound as a
 * ContainerBinding. inflate builds it from R.layout.u. bind finds the pager, then the include, and
 * hands the include to ContainerBinding.bind, which in turn binds its own inner include.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import world.letsgo.booster.android.R;

public final class ViewPagerBinding implements ViewBinding {
    @NonNull
    public final FrameLayout rootView;

    @NonNull
    public final ViewPager2 pager;

    @NonNull
    public final ContainerBinding tabs;

    public ViewPagerBinding(@NonNull FrameLayout rootView, @NonNull ViewPager2 pager,
            @NonNull ContainerBinding tabs) {
        this.rootView = rootView;
        this.pager = pager;
        this.tabs = tabs;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ViewPagerBinding inflate(@NonNull LayoutInflater inflater,
            @NonNull ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.u, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ViewPagerBinding bind(@NonNull View rootView) {
        // A missing required child breaks out and is reported by its resource name.
        int id;
        missingId: {
            id = R.id.g0;
            ViewPager2 pager = ViewBindings.findChildViewById(rootView, id);
            if (pager == null) {
                break missingId;
            }

            id = R.id.P0;
            View tabs = ViewBindings.findChildViewById(rootView, id);
            if (tabs == null) {
                break missingId;
            }
            // ContainerBinding.bind casts the include view to FrameLayout and may throw its own
            // missing-view error for R.id.Q0; neither is caught here.
            ContainerBinding binditabs = ContainerBinding.bind(tabs);

            // On success the binding holds the pager and the whole nested tabs binding chain.
            return new ViewPagerBinding((FrameLayout) rootView, pager, binditabs);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
