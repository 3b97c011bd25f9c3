/*
 * Inflates or wraps a form layout with a LinearLayout root. It collects a TextView indicator, an
 * AppCompatEditText, a TextInputLayout, an ImageButton and a second TextView into final fields.
 * inflate builds the tree and passes it to bind. bind runs five id lookups in a fixed order and
 * aborts on the first absent view with a NullPointerException carrying that id's resource name.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;

import com.google.android.material.textfield.TextInputLayout;

import world.letsgo.booster.android.R;

/**
 * Binding for R.layout.fragment_account_delete. Its LinearLayout root is exposed twice, as rootView and as
 * contentLayout.
 */
public final class InputFieldBinding implements androidx.viewbinding.ViewBinding {
    @NonNull
    public final LinearLayout rootView;

    @NonNull
    public final TextView editingRequiredIndicator;

    @NonNull
    public final AppCompatEditText input;

    @NonNull
    public final TextInputLayout inputLayout;

    @NonNull
    public final ImageButton clearInputButton;

    @NonNull
    public final LinearLayout contentLayout;

    @NonNull
    public final TextView useBlockEndCap;

    @NonNull
    public static InputFieldBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToRoot) {
        // Inflated unattached, so the call returns the layout's own LinearLayout. Passing parent
        // still lets it build layout params.
        View root = inflater.inflate(R.layout.fragment_account_delete, parent, false);
        // Requires a non-null parent when attachToRoot is true. The root is added before bind, so
        // a bind failure leaves it inside parent.
        if (attachToRoot) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static InputFieldBinding bind(@NonNull View rootView) {
        int id;
        // Left with the id of the first required view that is missing.
        missingId: {
        id = R.id.s;
        // Each lookup searches below the root by id. The first null result jumps to the error code
        // with id still set to that lookup.
        TextView editingRequiredIndicator = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
        if (editingRequiredIndicator == null) {
          break missingId;
        }

        id = R.id.d0;
        // Casts enforce the expected classes. A view under R.id.d0 that is not an
        // AppCompatEditText throws ClassCastException, not the missing-view error.
        AppCompatEditText input = (AppCompatEditText) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
        if (input == null) {
          break missingId;
        }

        id = R.id.e0;
        TextInputLayout inputLayout = (TextInputLayout) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
        if (inputLayout == null) {
          break missingId;
        }

        id = R.id.F0;
        ImageButton clearInputButton = (ImageButton) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
        if (clearInputButton == null) {
          break missingId;
        }

        // This casts the root itself, not a lookup, so it can never take the missing-view path. If
        // the root is not a LinearLayout, it throws ClassCastException before R.id.L3 is checked.
        LinearLayout contentLayout = (LinearLayout) rootView;

        id = R.id.L3;
        TextView useBlockEndCap = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
        if (useBlockEndCap == null) {
          break missingId;
        }

        // rootView is cast again here. This succeeds whenever the earlier contentLayout cast did,
        // since both act on the same object.
        return new InputFieldBinding((LinearLayout) rootView, editingRequiredIndicator, input, inputLayout,
            clearInputButton, contentLayout, useBlockEndCap);
        }
        // For example, if every view except the one under R.id.F0 exists, id is R.id.F0 here and
        // R.id.L3 was never searched.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    public InputFieldBinding(@NonNull LinearLayout rootView,
            @NonNull TextView editingRequiredIndicator, @NonNull AppCompatEditText input,
            @NonNull TextInputLayout inputLayout, @NonNull ImageButton clearInputButton,
            @NonNull LinearLayout contentLayout, @NonNull TextView useBlockEndCap) {
        // Assigns without null checks, so only bind ensures non-null arguments.
        this.rootView = rootView;
        this.editingRequiredIndicator = editingRequiredIndicator;
        this.input = input;
        this.inputLayout = inputLayout;
        this.clearInputButton = clearInputButton;
        this.contentLayout = contentLayout;
        this.useBlockEndCap = useBlockEndCap;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }
}
