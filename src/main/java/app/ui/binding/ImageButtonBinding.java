/*
 * Binds a LinearLayout-rooted layout holding an image button and two included sub-layouts. The
 * sub-layouts are bound through LoginFormBinding.bind and RegisterFormBinding.bind and kept as
 * nested binding objects. inflate creates the layout from R.layout.s, optionally adds it to a
 * parent, and hands the root to bind. bind checks the three children in order and throws naming
 * the first ID it cannot find.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import world.letsgo.booster.android.R;

public final class ImageButtonBinding implements ViewBinding {
    @NonNull
    public final LinearLayout rootView;

    @NonNull
    public final LinearLayout content;

    @NonNull
    public final ImageButton button;

    @NonNull
    public final LoginFormBinding toolbarPanel;

    @NonNull
    public final RegisterFormBinding footerPanel;

    public ImageButtonBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout content,
            @NonNull ImageButton button, @NonNull LoginFormBinding toolbarPanel,
            @NonNull RegisterFormBinding footerPanel) {
        this.rootView = rootView;
        this.content = content;
        this.button = button;
        this.toolbarPanel = toolbarPanel;
        this.footerPanel = footerPanel;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ImageButtonBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false here while still handing over the parent lets the inflater build layout
        // parameters from the parent without attaching; attachment is done by the explicit addView
        // below.
        View root = inflater.inflate(R.layout.s, parent, false);
        // parent is marked @Nullable, but when attachToParent is true it must be non-null or
        // addView throws NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ImageButtonBinding bind(@NonNull View rootView) {
        // A missing required child breaks out and is reported by its resource name.
        int id;
        missingId: {
            // content is the root itself cast to LinearLayout, so content and rootView refer to
            // one view.
            LinearLayout content = (LinearLayout) rootView;

            id = R.id.k0;
            ImageButton button = ViewBindings.findChildViewById(rootView, id);
            if (button == null) {
                break missingId;
            }

            id = R.id.c1;
            View toolbarPanel = ViewBindings.findChildViewById(rootView, id);
            if (toolbarPanel == null) {
                break missingId;
            }
            // The nested binding is built before the next lookup, so a failure inside it surfaces
            // before the footer panel ID is checked.
            LoginFormBinding bindtoolbarPanel = LoginFormBinding.bind(toolbarPanel);

            id = R.id.d1;
            View footerPanel = ViewBindings.findChildViewById(rootView, id);
            if (footerPanel == null) {
                break missingId;
            }
            RegisterFormBinding bindfooterPanel = RegisterFormBinding.bind(footerPanel);

            return new ImageButtonBinding((LinearLayout) rootView, content, button, bindtoolbarPanel, bindfooterPanel);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
