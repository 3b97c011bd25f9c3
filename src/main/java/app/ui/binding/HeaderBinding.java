/*
 * Binds a linear-rooted header with a single required text view; the root is exposed as both
 * rootView and container.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import world.letsgo.booster.android.R;

public final class HeaderBinding implements androidx.viewbinding.ViewBinding {
    public final LinearLayout rootView;

    public final LinearLayout container;

    public final TextView textView;

    public HeaderBinding(LinearLayout rootView, LinearLayout container,
                                         TextView textView) {
        this.rootView = rootView;
        this.container = container;
        this.textView = textView;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * The root cast comes first, so a wrong root type throws ClassCastException before the text
     * lookup. If the lookup returns null, id holds that one id and the message names it.
     */
    public static HeaderBinding bind(View rootView) {
        int id;
        missingId: {
            LinearLayout container = (LinearLayout) rootView;

            id = R.id.I3;
            TextView textView = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (textView == null) {
                break missingId;
            }

            return new HeaderBinding((LinearLayout) rootView, container, textView
            );
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
