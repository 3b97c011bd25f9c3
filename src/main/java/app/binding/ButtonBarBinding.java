/*
 * Inflates or binds a layout with a LinearLayout root that holds two buttons and a toolbar, and
 * keeps references to all three. inflate builds the view tree and passes it to bind, which looks
 * up the three children in order and throws if any is absent. getRoot returns the root for the
 * caller to place.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import world.letsgo.booster.android.R;

public final class ButtonBarBinding implements ViewBinding {

    public final LinearLayout rootView;

    public final Button positiveButton;

    public final Button negativeButton;

    public final Toolbar toolbar;

    public ButtonBarBinding(
            LinearLayout rootView,
            Button positiveButton,
            Button negativeButton,
            Toolbar toolbar) {
        this.rootView = rootView;
        this.positiveButton = positiveButton;
        this.negativeButton = negativeButton;
        this.toolbar = toolbar;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ButtonBarBinding inflate(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToRoot) {
        // Inflating with attachToRoot false lets the parent supply layout params, while the
        // explicit addView below decides whether to attach. When attachToRoot is true the parent
        // must be non-null, or addView throws NullPointerException.
        View root = inflater.inflate(R.layout.E, parent, false);
        if (attachToRoot) {
            parent.addView(root);
        }
        // The returned binding wraps the same root that was just inflated. Any exception from bind
        // propagates after the addView above has already run.
        return bind(root);
    }

    @NonNull
    public static ButtonBarBinding bind(@NonNull View rootView) {
        int id;
        id = R.id.D2;
        Button positiveButton = ViewBindings.findChildViewById(rootView, id);
        if (positiveButton != null) {
            id = R.id.E2;
            Button negativeButton = ViewBindings.findChildViewById(rootView, id);
            if (negativeButton != null) {
                id = R.id.F2;
                Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
                if (toolbar != null) {
                    return new ButtonBarBinding(
                            (LinearLayout) rootView,
                            positiveButton,
                            negativeButton,
                            toolbar);
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }
}
