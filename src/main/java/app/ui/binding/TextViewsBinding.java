/*
 * Binds a FrameLayout-rooted layout of three text views. inflate creates it from R.layout.H under
 * the given parent. bind resolves the three IDs in order, throwing with the name of the first
 * missing one or returning the filled binding.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import world.letsgo.booster.android.R;

public final class TextViewsBinding implements ViewBinding {
    @NonNull
    public final FrameLayout rootView;

    @NonNull
    public final TextView first;

    @NonNull
    public final TextView second;

    @NonNull
    public final TextView third;

    public TextViewsBinding(@NonNull FrameLayout rootView, @NonNull TextView first,
            @NonNull TextView second, @NonNull TextView third) {
        this.rootView = rootView;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static TextViewsBinding inflate(@NonNull LayoutInflater inflater,
            @NonNull ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.H, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static TextViewsBinding bind(@NonNull View rootView) {
        // A missing required child breaks out and is reported by its resource name.
        int id;
        missingId: {
            // R.id.x3 is also looked up by ButtonCardBinding; here it is searched for only under
            // the root passed in.
            id = R.id.x3;
            TextView first = ViewBindings.findChildViewById(rootView, id);
            if (first == null) {
                break missingId;
            }

            id = R.id.Y3;
            TextView second = ViewBindings.findChildViewById(rootView, id);
            if (second == null) {
                break missingId;
            }

            id = R.id.c4;
            TextView third = ViewBindings.findChildViewById(rootView, id);
            if (third == null) {
                break missingId;
            }

            // The root cast comes last and throws ClassCastException if the layout root is not a
            // FrameLayout.
            return new TextViewsBinding((FrameLayout) rootView, first, second, third);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
