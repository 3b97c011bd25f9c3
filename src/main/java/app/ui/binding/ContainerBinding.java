/*
 * Binds a layout whose root is a FrameLayout containing one included layout, which is itself bound
 * through ContainerContentBinding.bind. The root is stored twice, as rootView and as container,
 * and ViewPagerBinding reaches this class through its own bind.
 */
package app.ui.binding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import world.letsgo.booster.android.R;

public final class ContainerBinding implements ViewBinding {
    @NonNull
    public final FrameLayout rootView;

    @NonNull
    public final ContainerContentBinding include;

    @NonNull
    public final FrameLayout container;

    public ContainerBinding(@NonNull FrameLayout rootView,
            @NonNull FrameLayout container, @NonNull ContainerContentBinding include) {
        this.rootView = rootView;
        this.include = include;
        this.container = container;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ContainerBinding bind(@NonNull View rootView) {
        // A missing required child breaks out and is reported by its resource name.
        int id;
        missingId: {
            // The cast runs before any lookup, so a root that is not a FrameLayout fails with
            // ClassCastException rather than the missing-view error.
            FrameLayout container = (FrameLayout) rootView;

            id = R.id.Q0;
            View include = ViewBindings.findChildViewById(rootView, id);
            if (include == null) {
                break missingId;
            }
            // Any exception from ContainerContentBinding.bind is not caught here and leaves this
            // method as it is.
            ContainerContentBinding bindinclude = ContainerContentBinding.bind(include);

            // The same FrameLayout is passed as both the root and the container.
            return new ContainerBinding(container, container, bindinclude);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
