/*
 * Inflates or binds a LinearLayout root that contains an embedded action card, a toolbar and a
 * title text view. The action card child is bound through ActionCardBinding.bind, which checks its
 * six views before the toolbar and title are looked up. The root is stored as both rootView and
 * container.
 */
package app.binding;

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

public final class ToolbarBinding implements ViewBinding {

    public final LinearLayout rootView;

    public final ActionCardBinding actionCard;

    public final Toolbar toolbar;

    public final LinearLayout container;

    public final TextView titleText;

    public ToolbarBinding(
            LinearLayout rootView,
            ActionCardBinding actionCard,
            Toolbar toolbar,
            LinearLayout container,
            TextView titleText) {
        this.rootView = rootView;
        this.actionCard = actionCard;
        this.toolbar = toolbar;
        this.container = container;
        this.titleText = titleText;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ToolbarBinding inflate(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToRoot) {
        // The parent is used only for layout params during inflation. The addView below does the
        // attaching, so the parent must be non-null when attachToRoot is true.
        View root = inflater.inflate(R.layout.H, parent, false);
        if (attachToRoot) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ToolbarBinding bind(@NonNull View rootView) {
        int id;
        id = R.id.r1;
        View actionCardView;
        if ((actionCardView = ViewBindings.findChildViewById(rootView, id)) != null) {
            // If the card is incomplete, ActionCardBinding.bind throws with its own inner ID, and
            // that exception escapes here before R.id.O2 is checked.
            ActionCardBinding actionCard = ActionCardBinding.bind(actionCardView);
            id = R.id.O2;
            Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar != null) {
                // The cast happens after the toolbar lookup, so a missing card or toolbar is
                // reported before a wrong root type.
                LinearLayout container = (LinearLayout) rootView;
                id = R.id.M3;
                TextView titleText = ViewBindings.findChildViewById(rootView, id);
                if (titleText != null) {
                    return new ToolbarBinding(
                            container,
                            actionCard,
                            toolbar,
                            container,
                            titleText);
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }
}
