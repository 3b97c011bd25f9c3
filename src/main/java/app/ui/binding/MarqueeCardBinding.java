/*
 * Binds a FrameLayout-rooted layout that wraps an included purchase card, bound as a nested
 * PurchaseCardBinding, and a HorizontalTextView. inflate builds the layout from R.layout.F. bind
 * looks up the include first, then the text view, and throws with the resource name of the first
 * one that is absent.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import world.letsgo.booster.android.R;
import world.letsgo.booster.android.pages.purchase.HorizontalTextView;

public final class MarqueeCardBinding implements ViewBinding {
    @NonNull
    public final FrameLayout rootView;

    @NonNull
    public final PurchaseCardBinding item;

    @NonNull
    public final FrameLayout container;

    @NonNull
    public final HorizontalTextView marquee;

    public MarqueeCardBinding(@NonNull FrameLayout rootView, @NonNull PurchaseCardBinding item,
            @NonNull FrameLayout container, @NonNull HorizontalTextView marquee) {
        this.rootView = rootView;
        this.item = item;
        this.container = container;
        this.marquee = marquee;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MarqueeCardBinding inflate(@NonNull LayoutInflater inflater,
            @NonNull ViewGroup parent, boolean attachToParent) {
        // Inflating with attachToParent false and calling addView afterwards means the root is
        // added at most once, and only when the caller asks.
        View root = inflater.inflate(R.layout.F, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MarqueeCardBinding bind(@NonNull View rootView) {
        // A missing required child breaks out and is reported by its resource name.
        int id;
        missingId: {
            id = R.id.a1;
            View item = ViewBindings.findChildViewById(rootView, id);
            if (item == null) {
                break missingId;
            }
            // A missing child inside the included card is reported by PurchaseCardBinding.bind
            // with that inner ID, not by this method.
            PurchaseCardBinding binditem = PurchaseCardBinding.bind(item);

            // This cast sits between the two lookups, so a root of the wrong type is detected only
            // after the include was found and bound.
            FrameLayout container = (FrameLayout) rootView;

            id = R.id.Q3;
            HorizontalTextView marquee = ViewBindings.findChildViewById(rootView, id);
            if (marquee == null) {
                break missingId;
            }

            // container and rootView are the same object.
            return new MarqueeCardBinding((FrameLayout) rootView, binditem, container, marquee);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
