/*
 * Holds typed references to the views of a dialog layout whose root is a FrameLayout, so callers
 * need no further id lookups. bind checks six required child ids in a fixed order and stops at the
 * first one that is absent, raising a NullPointerException that names it. When all six are found,
 * bind casts the root and passes every view to the constructor, which only stores them. There is
 * no inflate method here, so the caller must supply an already inflated view.
 */
package app.binding;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import world.letsgo.booster.android.R;

public final class DialogBinding implements androidx.viewbinding.ViewBinding {
    /**
     * The same object that getRoot returns. Like every field here, it is set only by the
     * constructor.
     */
    @NonNull
    public final FrameLayout rootView;

    @NonNull
    public final ImageView cornerImage;

    @NonNull
    public final LinearLayout buttonContainer;

    @NonNull
    public final Button btnSave;

    @NonNull
    public final Button btnDiscard;

    @NonNull
    public final TextView title;

    @NonNull
    public final TextView message;

    @NonNull
    public static DialogBinding bind(@NonNull View rootView) {
        // Assigned before each lookup, so a failed lookup leaves its own id here for the error
        // message.
        int id;
        // Left with the id of the first required view that is missing.
        missingId: {
        id = R.id.i;
        // Each child is cast to its expected widget class. A view with the right id but another
        // class fails with ClassCastException, not with the missing-view error.
        ImageView cornerImage = (ImageView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
        if (cornerImage == null) {
          break missingId;
        }

        id = R.id.U;
        LinearLayout buttonContainer = (LinearLayout) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
        if (buttonContainer == null) {
          break missingId;
        }

        id = R.id.m0;
        Button btnSave = (Button) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
        if (btnSave == null) {
          break missingId;
        }

        id = R.id.n0;
        Button btnDiscard = (Button) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
        if (btnDiscard == null) {
          break missingId;
        }

        id = R.id.q2;
        TextView title = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
        if (title == null) {
          break missingId;
        }

        id = R.id.r2;
        TextView message = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
        if (message == null) {
          break missingId;
        }

        // The root is cast only after all six children are found, so a missing child is reported
        // before a root of the wrong class would be.
        return new DialogBinding((FrameLayout) rootView, cornerImage, buttonContainer, btnSave, btnDiscard, title,
            message);
        }
        // getResourceName turns the numeric id into its "package:type/entry" name. For example, if
        // no view exists under R.id.m0, the message carries that id's resource name. It throws
        // Resources.NotFoundException if the root's resources do not know the id.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    public DialogBinding(@NonNull FrameLayout rootView, @NonNull ImageView cornerImage,
            @NonNull LinearLayout buttonContainer, @NonNull Button btnSave, @NonNull Button btnDiscard,
            @NonNull TextView title, @NonNull TextView message) {
        this.rootView = rootView;
        this.cornerImage = cornerImage;
        this.buttonContainer = buttonContainer;
        this.btnSave = btnSave;
        this.btnDiscard = btnDiscard;
        this.title = title;
        this.message = message;
    }

    /**
     * Narrows ViewBinding's View return type to FrameLayout.
     */
    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }
}
