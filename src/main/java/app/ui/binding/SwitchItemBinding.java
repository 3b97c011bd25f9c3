/*
 * Binds a frame-rooted item holding one SwitchCompat; it offers only bind, which works over an
 * existing view.
 */
package app.ui.binding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.SwitchCompat;

import world.letsgo.booster.android.R;

public final class SwitchItemBinding implements androidx.viewbinding.ViewBinding {
    public final FrameLayout rootView;

    public final SwitchCompat toggle;

    public SwitchItemBinding(FrameLayout rootView, SwitchCompat toggle) {
        this.rootView = rootView;
        this.toggle = toggle;
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * With one lookup, the exception can be reached only by a null result for that id. The root is
     * cast to FrameLayout only after the switch is found.
     */
    public static SwitchItemBinding bind(View rootView) {
        int id;
        missingId: {
            id = R.id.E2;
            SwitchCompat toggle = (SwitchCompat) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (toggle == null) {
                break missingId;
            }

            return new SwitchItemBinding((FrameLayout) rootView, toggle);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
