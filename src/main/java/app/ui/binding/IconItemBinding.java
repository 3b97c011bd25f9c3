/*
 * Binds a frame-rooted row with two images and a LinearLayoutCompat. inflate creates the tree and
 * delegates to bind. bind returns the binding once all three children are found, or throws naming
 * the first one that is missing.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.widget.LinearLayoutCompat;

import world.letsgo.booster.android.R;

public final class IconItemBinding implements androidx.viewbinding.ViewBinding {
    public final FrameLayout rootView;

    public final ImageView leftIcon;

    public final ImageView rightIcon;

    public final LinearLayoutCompat actionLayout;

    public IconItemBinding(FrameLayout rootView, ImageView leftIcon,
                                           ImageView rightIcon,
                                           LinearLayoutCompat actionLayout) {
        this.rootView = rootView;
        this.leftIcon = leftIcon;
        this.rightIcon = rightIcon;
        this.actionLayout = actionLayout;
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Inflating with parent but without attaching returns the new root rather than parent, which
     * bind needs. addView then attaches it when asked, so parent must be non-null in that case.
     */
    public static IconItemBinding inflate(LayoutInflater inflater, ViewGroup parent,
                                                         boolean attachToParent) {
        View root = inflater.inflate(R.layout.k, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Lookups go in field order. If both images are present but the third child is absent, id
     * stays at the third lookup's id when the block is left, so that name appears in the message.
     */
    public static IconItemBinding bind(View rootView) {
        int id;
        missingId: {
            id = R.id.f;
            ImageView leftIcon = (ImageView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (leftIcon == null) {
                break missingId;
            }

            id = R.id.m1;
            ImageView rightIcon = (ImageView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (rightIcon == null) {
                break missingId;
            }

            id = R.id.q1;
            LinearLayoutCompat actionLayout = (LinearLayoutCompat) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (actionLayout == null) {
                break missingId;
            }

            // The root is cast only here, after every lookup has passed.
            return new IconItemBinding((FrameLayout) rootView, leftIcon, rightIcon, actionLayout
            );
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
