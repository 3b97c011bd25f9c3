/*
 * Wraps a card-rooted view tree so callers get typed references to its children without repeated
 * lookups. inflate builds the tree from a layout resource and hands it to bind. bind checks each
 * required child in turn and either builds the binding or throws, naming the first child it could
 * not find. rootView and cardView end up as the same CardView object, because bind casts the root
 * for each.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import world.letsgo.booster.android.R;

public final class CardItemBinding implements androidx.viewbinding.ViewBinding {
    public final CardView rootView;

    public final CardView cardView;

    public final ImageView iconView;

    public final ImageView badgeView;

    public final LinearLayout infoLayout;

    public final TextView titleView;

    public final TextView subtitleView;

    public CardItemBinding(CardView rootView, CardView cardView,
                                           ImageView iconView, ImageView badgeView,
                                           LinearLayout infoLayout, TextView titleView,
                                           TextView subtitleView) {
        this.rootView = rootView;
        this.cardView = cardView;
        this.iconView = iconView;
        this.badgeView = badgeView;
        this.infoLayout = infoLayout;
        this.titleView = titleView;
        this.subtitleView = subtitleView;
    }

    @Override
    public CardView getRoot() {
        return rootView;
    }

    /**
     * Giving parent to the inflater without attaching lets it derive layout params from parent
     * while still returning the inflated root, which bind needs. addView then attaches it only
     * when asked, so parent must be non-null when attachToParent is true.
     */
    public static CardItemBinding inflate(LayoutInflater inflater, ViewGroup parent,
                                                         boolean attachToParent) {
        View root = inflater.inflate(R.layout.A, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks up the five required children in a fixed order, and each null result breaks out of the
     * labelled block with id still set to the failing lookup. For example, if the first two
     * lookups succeed and the third returns null, id holds the third id and the exception names
     * that resource.
     */
    public static CardItemBinding bind(View rootView) {
        int id;
        missingId: {
            // This cast runs before any lookup, so a root that is not a CardView fails with
            // ClassCastException rather than the missing-view exception.
            CardView cardView = (CardView) rootView;

            id = R.id.l0;
            ImageView iconView = (ImageView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (iconView == null) {
                break missingId;
            }

            id = R.id.A0;
            ImageView badgeView = (ImageView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (badgeView == null) {
                break missingId;
            }

            id = R.id.f1;
            LinearLayout infoLayout = (LinearLayout) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (infoLayout == null) {
                break missingId;
            }

            id = R.id.C3;
            TextView titleView = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (titleView == null) {
                break missingId;
            }

            id = R.id.G3;
            TextView subtitleView = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (subtitleView == null) {
                break missingId;
            }

            return new CardItemBinding((CardView) rootView, cardView, iconView, badgeView, infoLayout,
                    titleView, subtitleView);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
