/*
 * Binds a linear-rooted price row with a title, a DeleteLineText and two more text views. It
 * offers only bind, so instances come from an existing tree. bind checks the four children in
 * order and throws, naming the first missing one.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import world.letsgo.booster.android.R;
import world.letsgo.booster.android.pages.purchase.paychannel.DeleteLineText;

public final class PriceItemBinding implements androidx.viewbinding.ViewBinding {
    public final LinearLayout rootView;

    public final TextView titleView;

    /**
     * Typed as DeleteLineText, so the view under its id must be that class or the cast in bind
     * fails.
     */
    public final DeleteLineText priceView;

    public final TextView originalPriceView;

    public final TextView noteView;

    public PriceItemBinding(LinearLayout rootView, TextView titleView,
                                            DeleteLineText priceView,
                                            TextView originalPriceView,
                                            TextView noteView) {
        this.rootView = rootView;
        this.titleView = titleView;
        this.priceView = priceView;
        this.originalPriceView = originalPriceView;
        this.noteView = noteView;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Each lookup sets id first. If, say, the title and price are found but the third lookup
     * returns null, the break leaves id at that third id and the code below names it in the
     * exception.
     */
    public static PriceItemBinding bind(View rootView) {
        int id;
        missingId: {
            id = R.id.J2;
            TextView titleView = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (titleView == null) {
                break missingId;
            }

            id = R.id.P2;
            DeleteLineText priceView = (DeleteLineText) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (priceView == null) {
                break missingId;
            }

            id = R.id.Q2;
            TextView originalPriceView = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (originalPriceView == null) {
                break missingId;
            }

            id = R.id.R2;
            TextView noteView = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (noteView == null) {
                break missingId;
            }

            // The root is cast to LinearLayout only here, after all four lookups have passed.
            return new PriceItemBinding((LinearLayout) rootView, titleView, priceView, originalPriceView,
                    noteView);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
