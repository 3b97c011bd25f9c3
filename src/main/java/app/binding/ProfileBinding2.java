/*
 * Binds an already inflated view tree whose root is a LinearLayout, pulling out nine children: a
 * CustomProfileView, a LinearLayout, two ImageButtons, a FrameLayout and four TextViews. bind
 * looks up the ids one after another. At the first id with no matching view, it throws a
 * NullPointerException naming that id. When all are present, it casts the root and calls the
 * constructor. There is no inflate method, so a caller inflates the layout elsewhere and passes
 * its root to bind.
 */
package app.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import world.letsgo.booster.android.R;
import world.letsgo.booster.android.pages.base.CustomProfileView;

public final class ProfileBinding2 implements androidx.viewbinding.ViewBinding {
    @NonNull
    public final LinearLayout rootView;

    /**
     * Typed as CustomProfileView, so bind's cast requires the view under R.id.b to be that class
     * or a subclass.
     */
    @NonNull
    public final CustomProfileView image;

    @NonNull
    public final LinearLayout buttonRow;

    @NonNull
    public final ImageButton error;

    @NonNull
    public final ImageButton missingContent;

    @NonNull
    public final TextView missingProfile;

    @NonNull
    public final TextView hint;

    @NonNull
    public final TextView title;

    @NonNull
    public final FrameLayout profileImageContainer;

    @NonNull
    public final TextView email;

    @NonNull
    public static ProfileBinding2 bind(@NonNull View rootView) {
        // Holds the id being looked up at each step. If that step fails, this is the id the error
        // message reports.
        int id;
        // Left with the id of the first required view that is missing.
        missingId: {
        id = R.id.b;
        // ViewBindings.findChildViewById returns null rather than throwing when the id is absent,
        // and that null drives the break below.
        CustomProfileView image = (CustomProfileView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
        if (image == null) {
          break missingId;
        }

        id = R.id.W;
        LinearLayout buttonRow = (LinearLayout) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
        if (buttonRow == null) {
          break missingId;
        }

        id = R.id.M0;
        ImageButton error = (ImageButton) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
        if (error == null) {
          break missingId;
        }

        id = R.id.S0;
        ImageButton missingContent = (ImageButton) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
        if (missingContent == null) {
          break missingId;
        }

        id = R.id.Q3;
        TextView missingProfile = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
        if (missingProfile == null) {
          break missingId;
        }

        id = R.id.W3;
        TextView hint = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
        if (hint == null) {
          break missingId;
        }

        id = R.id.P4;
        TextView title = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
        if (title == null) {
          break missingId;
        }

        // For example, when only the view under R.id.Q4 is absent, the seven views before it are
        // found and then discarded, and the message names R.id.Q4.
        id = R.id.Q4;
        FrameLayout profileImageContainer = (FrameLayout) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
        if (profileImageContainer == null) {
          break missingId;
        }

        id = R.id.R4;
        TextView email = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
        if (email == null) {
          break missingId;
        }

        // The root is cast after every child is found, so a wrong root class only shows once all
        // of the layout's children match.
        return new ProfileBinding2((LinearLayout) rootView, image, buttonRow, error, missingContent, missingProfile,
            hint, title, profileImageContainer, email);
        }
        // Reachable only through a break. The message is the fixed prefix followed by the resource
        // name, a "package:type/entry" string.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    /**
     * Takes every view by position. The argument order in bind's return must match, because
     * several parameters share a type and a swap would still compile.
     */
    public ProfileBinding2(@NonNull LinearLayout rootView, @NonNull CustomProfileView image,
            @NonNull LinearLayout buttonRow, @NonNull ImageButton error,
            @NonNull ImageButton missingContent, @NonNull TextView missingProfile,
            @NonNull TextView hint, @NonNull TextView title,
            @NonNull FrameLayout profileImageContainer, @NonNull TextView email) {
        this.rootView = rootView;
        this.image = image;
        this.buttonRow = buttonRow;
        this.error = error;
        this.missingContent = missingContent;
        this.missingProfile = missingProfile;
        this.hint = hint;
        this.title = title;
        this.profileImageContainer = profileImageContainer;
        this.email = email;
    }

    /**
     * Returns the LinearLayout root stored by the constructor.
     */
    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }
}
