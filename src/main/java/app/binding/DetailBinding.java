/*
 * Inflates or binds a screen whose LinearLayout root contains an embedded profile section and a
 * toolbar. bind first casts the root, then finds the profile child and delegates it to
 * ProfileBinding.bind, which binds that whole subtree, and then finds the toolbar. The root is
 * exposed through both rootView and content.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import world.letsgo.booster.android.R;

public final class DetailBinding implements ViewBinding {

    public final LinearLayout rootView;

    public final LinearLayout content;

    public final ProfileBinding profile;

    public final Toolbar toolbar;

    public DetailBinding(
            LinearLayout rootView,
            LinearLayout content,
            ProfileBinding profile,
            Toolbar toolbar) {
        this.rootView = rootView;
        this.content = content;
        this.profile = profile;
        this.toolbar = toolbar;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DetailBinding inflate(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToRoot) {
        View root = inflater.inflate(R.layout.F, parent, false);
        if (attachToRoot) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DetailBinding bind(@NonNull View rootView) {
        int id;
        // Casting up front means a root of another type fails with ClassCastException before any
        // child lookup.
        LinearLayout content = (LinearLayout) rootView;
        id = R.id.y1;
        View profileView;
        if ((profileView = ViewBindings.findChildViewById(rootView, id)) != null) {
            // If a view inside the profile is missing, ProfileBinding.bind throws with that inner
            // ID. In that case this method's own error message is never reached.
            ProfileBinding profile = ProfileBinding.bind(profileView);
            id = R.id.H3;
            Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar != null) {
                // content and rootView receive the same object.
                return new DetailBinding(
                        content,
                        content,
                        profile,
                        toolbar);
            }
        }
        throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }
}
