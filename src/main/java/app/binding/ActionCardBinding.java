/*
 * Holds direct references to the six views of a card layout whose root is a LinearLayout, so
 * callers reach them without repeated lookups. The static bind method resolves each child by
 * resource ID in a fixed order and hands the results to the constructor, and getRoot exposes the
 * root so a caller can place it in a parent. The fields are final, and bind either returns a
 * binding with all six views found or throws; it never returns a partial one.
 */
package app.binding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import world.letsgo.booster.android.R;

public final class ActionCardBinding implements ViewBinding {

    public final LinearLayout rootView;

    public final Button positiveButton;

    public final Button negativeButton;

    public final CardView card;

    public final TextView titleText;

    public final TextView subtitleText;

    public final TextView footerText;

    public ActionCardBinding(
            LinearLayout rootView,
            Button positiveButton,
            Button negativeButton,
            CardView card,
            TextView titleText,
            TextView subtitleText,
            TextView footerText) {
        this.rootView = rootView;
        this.positiveButton = positiveButton;
        this.negativeButton = negativeButton;
        this.card = card;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
        this.footerText = footerText;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActionCardBinding bind(@NonNull View rootView) {
        // id always holds the ID of the lookup just tried, so when a lookup returns null, the
        // exception after the nested ifs names exactly that view. For example, if both buttons are
        // found but the card is not, id is still R.id.Q and the message reports that name.
        int id;
        id = R.id.G;
        // findChildViewById searches below rootView, not the root itself, and its generic result
        // is cast to the declared type. A view with this ID but another class therefore fails with
        // ClassCastException instead of reaching the null check.
        Button positiveButton = ViewBindings.findChildViewById(rootView, id);
        if (positiveButton != null) {
            id = R.id.H;
            Button negativeButton = ViewBindings.findChildViewById(rootView, id);
            if (negativeButton != null) {
                id = R.id.Q;
                CardView card = ViewBindings.findChildViewById(rootView, id);
                if (card != null) {
                    id = R.id.b4;
                    TextView titleText = ViewBindings.findChildViewById(rootView, id);
                    if (titleText != null) {
                        id = R.id.n4;
                        TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
                        if (subtitleText != null) {
                            id = R.id.o4;
                            TextView footerText = ViewBindings.findChildViewById(rootView, id);
                            if (footerText != null) {
                                // The root is cast to LinearLayout only after every child is
                                // found, so a root of another type throws ClassCastException here.
                                return new ActionCardBinding(
                                        (LinearLayout) rootView,
                                        positiveButton,
                                        negativeButton,
                                        card,
                                        titleText,
                                        subtitleText,
                                        footerText);
                            }
                        }
                    }
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }
}
