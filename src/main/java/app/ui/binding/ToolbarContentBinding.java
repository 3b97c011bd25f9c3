/*
 * Binds a LinearLayout-rooted screen with an included header, a Toolbar and a footer text view.
 * The header include is bound through ButtonCardBinding.bind, so all six of its views must exist
 * or that call throws with the inner ID's name. inflate builds the layout from R.layout.G and then
 * calls bind, which checks header, toolbar and footer in that order.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import world.letsgo.booster.android.R;

public final class ToolbarContentBinding implements ViewBinding {
    @NonNull
    public final LinearLayout rootView;

    @NonNull
    public final ButtonCardBinding header;

    @NonNull
    public final Toolbar toolbar;

    @NonNull
    public final LinearLayout content;

    @NonNull
    public final TextView footer;

    public ToolbarContentBinding(@NonNull LinearLayout rootView, @NonNull ButtonCardBinding header,
            @NonNull Toolbar toolbar, @NonNull LinearLayout content, @NonNull TextView footer) {
        this.rootView = rootView;
        this.header = header;
        this.toolbar = toolbar;
        this.content = content;
        this.footer = footer;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ToolbarContentBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating without attaching and then calling addView keeps layout parameters from the
        // parent while letting attachToParent decide whether to add.
        View root = inflater.inflate(R.layout.G, parent, false);
        // A null parent is allowed only when attachToParent is false.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ToolbarContentBinding bind(@NonNull View rootView) {
        // A missing required child breaks out and is reported by its resource name.
        int id;
        missingId: {
            id = R.id.R0;
            View header = ViewBindings.findChildViewById(rootView, id);
            if (header == null) {
                break missingId;
            }
            // ButtonCardBinding.bind casts the header view to LinearLayout, so the include must
            // have a LinearLayout root.
            ButtonCardBinding bindheader = ButtonCardBinding.bind(header);

            id = R.id.j2;
            Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            // content is just the root cast to LinearLayout, the same view as rootView.
            LinearLayout content = (LinearLayout) rootView;

            id = R.id.i3;
            TextView footer = ViewBindings.findChildViewById(rootView, id);
            if (footer == null) {
                break missingId;
            }

            return new ToolbarContentBinding((LinearLayout) rootView, bindheader, toolbar, content,
                    footer);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
