/*
 * Holds typed references to the views of one inflated layout whose root is a LinearLayout: two
 * buttons, a card and three text views. The static bind method looks up each child by resource ID
 * in a fixed order. At the first child it cannot find, it stops and throws an error naming that
 * ID; otherwise it builds the instance, whose getRoot returns the root it was given. There is no
 * inflate method, so callers must already hold an inflated root; ToolbarContentBinding, for
 * example, calls bind on its included header view.
 */
package app.ui.binding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import world.letsgo.booster.android.R;

public final class ButtonCardBinding implements ViewBinding {
    @NonNull
    public final LinearLayout rootView;

    @NonNull
    public final Button primaryButton;

    @NonNull
    public final Button secondaryButton;

    @NonNull
    public final CardView card;

    @NonNull
    public final TextView titleText;

    @NonNull
    public final TextView subtitleText;

    @NonNull
    public final TextView detailText;

    /**
     * Stores the views as given; all fields are final, so a binding stays tied to one view tree
     * for its whole life.
     */
    public ButtonCardBinding(@NonNull LinearLayout rootView, @NonNull Button primaryButton,
            @NonNull Button secondaryButton, @NonNull CardView card,
            @NonNull TextView titleText, @NonNull TextView subtitleText,
            @NonNull TextView detailText) {
        this.rootView = rootView;
        this.primaryButton = primaryButton;
        this.secondaryButton = secondaryButton;
        this.card = card;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
        this.detailText = detailText;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ButtonCardBinding bind(@NonNull View rootView) {
        // A missing required child breaks out and is reported by its resource name.
        int id;
        missingId: {
            // id is reassigned before each lookup so that, after a break, it still holds the ID
            // that was not found; for instance, if R.id.s resolves but R.id.t does not, the
            // message names R.id.t's resource.
            id = R.id.s;
            Button primaryButton = ViewBindings.findChildViewById(rootView, id);
            if (primaryButton == null) {
                break missingId;
            }

            id = R.id.t;
            Button secondaryButton = ViewBindings.findChildViewById(rootView, id);
            if (secondaryButton == null) {
                break missingId;
            }

            id = R.id.B;
            CardView card = ViewBindings.findChildViewById(rootView, id);
            if (card == null) {
                break missingId;
            }

            id = R.id.x3;
            TextView titleText = ViewBindings.findChildViewById(rootView, id);
            if (titleText == null) {
                break missingId;
            }

            id = R.id.K3;
            TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
            if (subtitleText == null) {
                break missingId;
            }

            id = R.id.L3;
            TextView detailText = ViewBindings.findChildViewById(rootView, id);
            if (detailText == null) {
                break missingId;
            }

            // The cast throws ClassCastException if the given root is not a LinearLayout, even
            // when every child was found.
            return new ButtonCardBinding((LinearLayout) rootView, primaryButton, secondaryButton,
                    card, titleText, subtitleText, detailText);
        }
        // Reached only through a break; getResourceName turns the numeric ID into its package,
        // type and entry form for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
