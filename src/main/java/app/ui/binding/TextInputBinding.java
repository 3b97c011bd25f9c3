/*
 * Binds a FrameLayout-rooted form with a button, a Material TextInputEditText and an image view.
 * inflate builds it from R.layout.t and passes the root to bind. bind finds the three children in
 * order and reports the first missing one by resource name. Otherwise it returns a binding whose
 * container and rootView are the same FrameLayout.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;

import world.letsgo.booster.android.R;

public final class TextInputBinding implements ViewBinding {
    @NonNull
    public final FrameLayout rootView;

    @NonNull
    public final Button submitButton;

    @NonNull
    public final TextInputEditText input;

    @NonNull
    public final ImageView icon;

    @NonNull
    public final FrameLayout container;

    public TextInputBinding(@NonNull FrameLayout rootView, @NonNull Button submitButton,
            @NonNull TextInputEditText input, @NonNull ImageView icon,
            @NonNull FrameLayout container) {
        this.rootView = rootView;
        this.submitButton = submitButton;
        this.input = input;
        this.icon = icon;
        this.container = container;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static TextInputBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater is given the parent but told not to attach, so the new root gets layout
        // parameters from the parent while attachment stays under this method's control.
        View root = inflater.inflate(R.layout.t, parent, false);
        // With a null parent this branch must not run; attachToParent true with a null parent
        // throws NullPointerException at addView.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static TextInputBinding bind(@NonNull View rootView) {
        // A missing required child breaks out and is reported by its resource name.
        int id;
        missingId: {
            id = R.id.x;
            Button submitButton = ViewBindings.findChildViewById(rootView, id);
            if (submitButton == null) {
                break missingId;
            }

            id = R.id.Y;
            // The Material edit text type is enforced by this assignment; a view with this ID of
            // another type throws ClassCastException here.
            TextInputEditText input = ViewBindings.findChildViewById(rootView, id);
            if (input == null) {
                break missingId;
            }

            id = R.id.s0;
            ImageView icon = ViewBindings.findChildViewById(rootView, id);
            if (icon == null) {
                break missingId;
            }

            // Cast after the lookups, so a wrong root type is found only once every child exists.
            FrameLayout container = (FrameLayout) rootView;

            return new TextInputBinding((FrameLayout) rootView, submitButton, input, icon,
                    container);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
