/*
 * Inflates or binds a FrameLayout root that wraps an embedded card section and a
 * HorizontalTextView. The card child is bound through CardBinding.bind, so all seven of the card's
 * required views are checked before this method looks for the text view. The root is kept as both
 * rootView and container.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import world.letsgo.booster.android.R;
import world.letsgo.booster.android.pages.purchase.HorizontalTextView;

public final class MarqueeBinding implements ViewBinding {

    public final FrameLayout rootView;

    public final CardBinding card;

    public final FrameLayout container;

    public final HorizontalTextView marqueeText;

    public MarqueeBinding(
            FrameLayout rootView,
            CardBinding card,
            FrameLayout container,
            HorizontalTextView marqueeText) {
        this.rootView = rootView;
        this.card = card;
        this.container = container;
        this.marqueeText = marqueeText;
    }

    @NonNull
    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MarqueeBinding inflate(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToRoot) {
        // inflate passes false, so the parent only supplies layout params. Attaching is done by
        // the addView below, which needs a non-null parent.
        View root = inflater.inflate(R.layout.G, parent, false);
        if (attachToRoot) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MarqueeBinding bind(@NonNull View rootView) {
        int id;
        id = R.id.A1;
        View cardView;
        if ((cardView = ViewBindings.findChildViewById(rootView, id)) != null) {
            CardBinding card = CardBinding.bind(cardView);

            // The cast follows the card bind, so errors inside the card surface before a wrong
            // root type.
            FrameLayout container = (FrameLayout) rootView;
            id = R.id.u4;
            HorizontalTextView marqueeText = ViewBindings.findChildViewById(rootView, id);
            if (marqueeText != null) {
                // If the text view is missing, the exception message names R.id.u4.
                return new MarqueeBinding(
                        container,
                        card,
                        container,
                        marqueeText);
            }
        }
        throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }
}
