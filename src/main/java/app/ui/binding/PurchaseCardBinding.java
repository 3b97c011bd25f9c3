/*
 * Binds the purchase card layout: a LinearLayout root with a card, a frame, an inner linear
 * layout, a LeanTextView and three plain text views. bind has no inflate counterpart; it is
 * reached through MarqueeCardBinding, which passes in the included card view. Seven children are
 * looked up in a fixed order, and the first one missing ends the search and is reported by
 * resource name.
 */
package app.ui.binding;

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

public final class PurchaseCardBinding implements ViewBinding {
    @NonNull
    public final LinearLayout rootView;

    @NonNull
    public final CardView card;

    @NonNull
    public final FrameLayout container;

    @NonNull
    public final LinearLayout details;

    @NonNull
    public final TextView title;

    @NonNull
    public final LeanTextView price;

    @NonNull
    public final TextView subtitle;

    @NonNull
    public final TextView badge;

    public PurchaseCardBinding(@NonNull LinearLayout rootView, @NonNull CardView card,
            @NonNull FrameLayout container, @NonNull LinearLayout details,
            @NonNull TextView title, @NonNull LeanTextView price, @NonNull TextView subtitle,
            @NonNull TextView badge) {
        this.rootView = rootView;
        this.card = card;
        this.container = container;
        this.details = details;
        this.title = title;
        this.price = price;
        this.subtitle = subtitle;
        this.badge = badge;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static PurchaseCardBinding bind(@NonNull View rootView) {
        // A missing required child breaks out and is reported by its resource name.
        int id;
        missingId: {
            // Each lookup relies on findChildViewById returning null when nothing with the ID
            // exists under the root; a null result is the only signal used to stop.
            id = R.id.C;
            CardView card = ViewBindings.findChildViewById(rootView, id);
            if (card == null) {
                break missingId;
            }

            id = R.id.c0;
            FrameLayout container = ViewBindings.findChildViewById(rootView, id);
            if (container == null) {
                break missingId;
            }

            id = R.id.y1;
            LinearLayout details = ViewBindings.findChildViewById(rootView, id);
            if (details == null) {
                break missingId;
            }

            id = R.id.k3;
            TextView title = ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }

            id = R.id.s3;
            // The declared type of the local sets the generic return type of findChildViewById. A
            // view with this ID that is not a LeanTextView therefore fails with ClassCastException
            // at this assignment rather than taking the missing-view path.
            LeanTextView price = ViewBindings.findChildViewById(rootView, id);
            if (price == null) {
                break missingId;
            }

            id = R.id.R3;
            TextView subtitle = ViewBindings.findChildViewById(rootView, id);
            if (subtitle == null) {
                break missingId;
            }

            id = R.id.S3;
            TextView badge = ViewBindings.findChildViewById(rootView, id);
            if (badge == null) {
                break missingId;
            }

            // Only after all seven lookups succeed is the root cast and the binding created; a
            // root that is not a LinearLayout fails here.
            return new PurchaseCardBinding((LinearLayout) rootView, card, container, details,
                    title, price, subtitle, badge);
        }
        // The message joins the fixed prefix with the resource name of whatever ID id held when
        // the block was left.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
