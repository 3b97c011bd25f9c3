/*
 * Binds a price block whose LinearLayout root holds a label, a DeleteLineText and two more text
 * views. There is no inflate method; MainBinding builds this binding from a child view of its own
 * layout. bind checks the four children in a fixed order and throws, naming the first one that is
 * missing.
 */
package app.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import world.letsgo.booster.android.R;
import world.letsgo.booster.android.pages.purchase.paychannel.DeleteLineText;

public final class PriceBinding implements ViewBinding {

    public final LinearLayout rootView;

    public final TextView label;

    public final DeleteLineText deleteLineText;

    public final TextView amount;

    public final TextView note;

    public PriceBinding(
            LinearLayout rootView,
            TextView label,
            DeleteLineText deleteLineText,
            TextView amount,
            TextView note) {
        this.rootView = rootView;
        this.label = label;
        this.deleteLineText = deleteLineText;
        this.amount = amount;
        this.note = note;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static PriceBinding bind(@NonNull View rootView) {
        // id is updated before each lookup so that the final throw reports the view that failed.
        // For example, it reports R.id.q3 when the label and deleteLineText are found but the
        // amount is not.
        int id;
        id = R.id.n3;
        TextView label = ViewBindings.findChildViewById(rootView, id);
        if (label != null) {
            id = R.id.p3;
            // The lookup result is cast to DeleteLineText, so a view of another class under this
            // ID fails with ClassCastException.
            DeleteLineText deleteLineText = ViewBindings.findChildViewById(rootView, id);
            if (deleteLineText != null) {
                id = R.id.q3;
                TextView amount = ViewBindings.findChildViewById(rootView, id);
                if (amount != null) {
                    id = R.id.r3;
                    TextView note = ViewBindings.findChildViewById(rootView, id);
                    if (note != null) {
                        return new PriceBinding(
                                (LinearLayout) rootView,
                                label,
                                deleteLineText,
                                amount,
                                note);
                    }
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }
}
