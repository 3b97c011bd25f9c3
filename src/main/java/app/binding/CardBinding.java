/*
 * Binds a card layout whose LinearLayout root contains a CardView, a frame, an info row and four
 * text views, one of them a LeanTextView. bind checks the seven children one after another,
 * keeping the ID of the current lookup in id. It builds the binding only when all seven resolve;
 * otherwise it throws, naming the first one that is missing. MarqueeBinding builds one of these by
 * binding a child of its own layout.
 */
package app.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import world.letsgo.booster.android.R;
import world.letsgo.booster.android.pages.purchase.LeanTextView;

public final class CardBinding implements ViewBinding {

    public final LinearLayout rootView;

    public final CardView card;

    public final FrameLayout frame;

    public final LinearLayout infoRow;

    public final TextView titleText;

    public final LeanTextView leanText;

    public final TextView valueText;

    public final TextView footerText;

    public CardBinding(
            LinearLayout rootView,
            CardView card,
            FrameLayout frame,
            LinearLayout infoRow,
            TextView titleText,
            LeanTextView leanText,
            TextView valueText,
            TextView footerText) {
        this.rootView = rootView;
        this.card = card;
        this.frame = frame;
        this.infoRow = infoRow;
        this.titleText = titleText;
        this.leanText = leanText;
        this.valueText = valueText;
        this.footerText = footerText;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static CardBinding bind(@NonNull View rootView) {
        // Lookups run in the order card, frame, info row, title, lean text, value, footer. Only
        // the first absent view is reported: if both the frame and the footer are missing, the
        // message names R.id.u0 and the footer is never searched.
        int id;
        id = R.id.R;
        CardView card = ViewBindings.findChildViewById(rootView, id);
        if (card != null) {
            id = R.id.u0;
            FrameLayout frame = ViewBindings.findChildViewById(rootView, id);
            if (frame != null) {
                id = R.id.X1;
                LinearLayout infoRow = ViewBindings.findChildViewById(rootView, id);
                if (infoRow != null) {
                    id = R.id.N3;
                    TextView titleText = ViewBindings.findChildViewById(rootView, id);
                    if (titleText != null) {
                        id = R.id.V3;
                        // The result is cast to LeanTextView, so a plain TextView carrying this ID
                        // makes bind fail with ClassCastException instead of reaching the null
                        // check.
                        LeanTextView leanText = ViewBindings.findChildViewById(rootView, id);
                        if (leanText != null) {
                            id = R.id.v4;
                            TextView valueText = ViewBindings.findChildViewById(rootView, id);
                            if (valueText != null) {
                                id = R.id.w4;
                                TextView footerText = ViewBindings.findChildViewById(rootView, id);
                                if (footerText != null) {
                                    // rootView is cast to LinearLayout only here, after all seven
                                    // children are found.
                                    return new CardBinding(
                                            (LinearLayout) rootView,
                                            card,
                                            frame,
                                            infoRow,
                                            titleText,
                                            leanText,
                                            valueText,
                                            footerText);
                                }
                            }
                        }
                    }
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }
}
