/*
 * Inflates or wraps R.layout.k and binds its FrameLayout root plus three required children: two
 * ImageViews and a LinearLayoutCompat. inflate creates the view tree and hands it to bind. bind
 * looks up each child by id in order and fails on the first absent one with a NullPointerException
 * naming that id. The resulting object only holds final references and returns the root from
 * getRoot.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;

import world.letsgo.booster.android.R;

public final class ImagePairBinding implements androidx.viewbinding.ViewBinding {
    @NonNull
    public final FrameLayout rootView;

    @NonNull
    public final ImageView primaryImage;

    @NonNull
    public final ImageView secondaryImage;

    @NonNull
    public final LinearLayoutCompat inner;

    @NonNull
    public static ImagePairBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToRoot) {
        // Inflating with attachToRoot false still lets parent supply layout parameters. Attaching
        // by hand on the next lines means this call returns the layout's own root rather than
        // parent.
        View root = inflater.inflate(R.layout.k, parent, false);
        // parent must be non-null when attachToRoot is true, or addView throws a
        // NullPointerException. The view is added before bind runs, so it stays in parent even if
        // bind then throws.
        if (attachToRoot) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ImagePairBinding bind(@NonNull View rootView) {
        int id;
        // Left with the id of the first required view that is missing.
        missingId: {
        id = R.id.q;
        ImageView primaryImage = (ImageView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
        if (primaryImage == null) {
          break missingId;
        }

        id = R.id.M1;
        ImageView secondaryImage = (ImageView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
        if (secondaryImage == null) {
          break missingId;
        }

        id = R.id.Q1;
        LinearLayoutCompat inner = (LinearLayoutCompat) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
        if (inner == null) {
          break missingId;
        }

        // The root is cast last. A root that is not a FrameLayout gives ClassCastException only
        // after all three lookups pass.
        return new ImagePairBinding((FrameLayout) rootView, primaryImage, secondaryImage, inner);
        }
        // Reached only through a break, when id holds the first lookup that found nothing. For
        // example, with R.id.M1 absent the message names R.id.M1, and R.id.Q1 is never looked up.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    public ImagePairBinding(@NonNull FrameLayout rootView, @NonNull ImageView primaryImage,
            @NonNull ImageView secondaryImage, @NonNull LinearLayoutCompat inner) {
        this.rootView = rootView;
        this.primaryImage = primaryImage;
        this.secondaryImage = secondaryImage;
        this.inner = inner;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }
}
