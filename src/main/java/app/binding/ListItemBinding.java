/*
 * Inflates or wraps R.layout.j, whose root is a FrameLayout, and captures eight child views: four
 * TextViews, two plain Views, an ImageView and a LinearLayoutCompat. Control runs through inflate,
 * then bind, then the constructor. bind stops at the first of the eight ids that has no view and
 * throws a NullPointerException with that id's resource name. The fields are public and final, so
 * callers read views directly and never look them up again.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;

import world.letsgo.booster.android.R;

public final class ListItemBinding implements androidx.viewbinding.ViewBinding {
    @NonNull
    public final FrameLayout rootView;

    @NonNull
    public final TextView title;

    @NonNull
    public final TextView subtitle;

    @NonNull
    public final View divider;

    @NonNull
    public final View modal;

    @NonNull
    public final ImageView image;

    @NonNull
    public final LinearLayoutCompat inner;

    @NonNull
    public final TextView primaryTitle;

    @NonNull
    public final TextView secondaryTitle;

    @NonNull
    public static ListItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToRoot) {
        // Inflated without attaching, so the returned view is the layout's FrameLayout root, while
        // parent still shapes its layout params.
        View root = inflater.inflate(R.layout.j, parent, false);
        // A null parent with attachToRoot true fails in addView. The view is attached before bind
        // runs, so it remains in parent if bind throws.
        if (attachToRoot) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ListItemBinding bind(@NonNull View rootView) {
        int id;
        // Left with the id of the first required view that is missing.
        missingId: {
        // The lookup order decides which id is reported when several views are absent. For
        // example, with both R.id.I and R.id.F4 absent, only R.id.I appears in the message.
        id = R.id.z;
        TextView title = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
        if (title == null) {
          break missingId;
        }

        id = R.id.I;
        TextView subtitle = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
        if (subtitle == null) {
          break missingId;
        }

        id = R.id.N1;
        // No cast here, because divider and modal are kept as plain View, so any widget class
        // found under R.id.N1 or R.id.O1 is accepted.
        View divider = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
        if (divider == null) {
          break missingId;
        }

        id = R.id.O1;
        View modal = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
        if (modal == null) {
          break missingId;
        }

        id = R.id.P1;
        ImageView image = (ImageView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
        if (image == null) {
          break missingId;
        }

        id = R.id.S1;
        LinearLayoutCompat inner = (LinearLayoutCompat) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
        if (inner == null) {
          break missingId;
        }

        id = R.id.E4;
        TextView primaryTitle = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
        if (primaryTitle == null) {
          break missingId;
        }

        id = R.id.F4;
        TextView secondaryTitle = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
        if (secondaryTitle == null) {
          break missingId;
        }

        // The FrameLayout cast happens only after all eight lookups succeed.
        return new ListItemBinding((FrameLayout) rootView, title, subtitle, divider, modal, image, inner,
            primaryTitle, secondaryTitle);
        }
        // getResourceName can itself throw Resources.NotFoundException if the id is not in the
        // root's resources. That exception would then replace the intended message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    /**
     * Public, so callers may build a binding from views they already hold. No argument is checked.
     */
    public ListItemBinding(@NonNull FrameLayout rootView, @NonNull TextView title, @NonNull TextView subtitle,
            @NonNull View divider, @NonNull View modal, @NonNull ImageView image,
            @NonNull LinearLayoutCompat inner, @NonNull TextView primaryTitle,
            @NonNull TextView secondaryTitle) {
        this.rootView = rootView;
        this.title = title;
        this.subtitle = subtitle;
        this.divider = divider;
        this.modal = modal;
        this.image = image;
        this.inner = inner;
        this.primaryTitle = primaryTitle;
        this.secondaryTitle = secondaryTitle;
    }

    /**
     * Returns rootView typed as FrameLayout, narrowing the interface's View.
     */
    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }
}
