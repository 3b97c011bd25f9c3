/*
 * Inflates or wraps a page layout rooted at a LinearLayout and binds its frame containers, images,
 * Toolbar and text views as final fields. inflate creates the tree unattached, optionally adds it
 * to parent, then calls bind. bind casts the root first, then runs ten id lookups in order,
 * throwing a NullPointerException with the resource name of the first id not found. The root
 * appears in two fields, rootView and rootLayout, which refer to the same object when built
 * through bind.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import world.letsgo.booster.android.R;

/**
 * Binding for R.layout.fragment_account_settings: a LinearLayout root holding three FrameLayout containers, two images, a
 * Toolbar and four text views.
 */
public final class ToolbarPageBinding implements androidx.viewbinding.ViewBinding {
    @NonNull
    public final LinearLayout rootView;

    /**
     * Set from the same cast as rootView in bind. A direct constructor call could pass a different
     * view here.
     */
    @NonNull
    public final LinearLayout rootLayout;

    @NonNull
    public final FrameLayout fragmentBeforeContainer;

    @NonNull
    public final FrameLayout fragmentTopContainer;

    @NonNull
    public final FrameLayout fragmentBottomContainer;

    @NonNull
    public final ImageView flagTop;

    @NonNull
    public final ImageView flagBottom;

    /**
     * This is the androidx.appcompat Toolbar, not android.widget.Toolbar, so bind's cast requires
     * the appcompat class.
     */
    @NonNull
    public final Toolbar toolbar;

    @NonNull
    public final TextView toolbarLeading;

    @NonNull
    public final TextView toolbarCenter;

    @NonNull
    public final TextView toolbarTrailing;

    @NonNull
    public final TextView toolbarTitle;

    @NonNull
    public static ToolbarPageBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToRoot) {
        // Inflated with attachToRoot false, so the call hands back the layout's own root rather
        // than parent.
        View root = inflater.inflate(R.layout.fragment_account_settings, parent, false);
        // parent must not be null when attachToRoot is true. The root is attached before bind, so
        // it remains in parent if bind throws.
        if (attachToRoot) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ToolbarPageBinding bind(@NonNull View rootView) {
        int id;
        // Left with the id of the first required view that is missing.
        missingId: {
        // Cast before any lookup, so a root that is not a LinearLayout throws ClassCastException
        // at once, ahead of any missing-view report.
        LinearLayout rootLayout = (LinearLayout) rootView;

        // The three containers come first in lookup order. An absent R.id.t0 stops bind before
        // R.id.v0 or R.id.w0 is searched.
        id = R.id.t0;
        FrameLayout fragmentBeforeContainer = (FrameLayout) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
        if (fragmentBeforeContainer == null) {
          break missingId;
        }

        id = R.id.v0;
        FrameLayout fragmentTopContainer = (FrameLayout) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
        if (fragmentTopContainer == null) {
          break missingId;
        }

        id = R.id.w0;
        FrameLayout fragmentBottomContainer = (FrameLayout) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
        if (fragmentBottomContainer == null) {
          break missingId;
        }

        id = R.id.Q0;
        ImageView flagTop = (ImageView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
        if (flagTop == null) {
          break missingId;
        }

        id = R.id.X0;
        ImageView flagBottom = (ImageView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
        if (flagBottom == null) {
          break missingId;
        }

        // Like every other lookup here, the four TextViews after this one are searched from the
        // root, not from the toolbar.
        id = R.id.E3;
        Toolbar toolbar = (Toolbar) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
        if (toolbar == null) {
          break missingId;
        }

        id = R.id.J3;
        TextView toolbarLeading = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
        if (toolbarLeading == null) {
          break missingId;
        }

        id = R.id.K3;
        TextView toolbarCenter = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
        if (toolbarCenter == null) {
          break missingId;
        }

        id = R.id.T3;
        TextView toolbarTrailing = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
        if (toolbarTrailing == null) {
          break missingId;
        }

        // The last lookup. Reaching the return means all ten children were found.
        id = R.id.c4;
        TextView toolbarTitle = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
        if (toolbarTitle == null) {
          break missingId;
        }

        // This second cast of rootView cannot fail, because the rootLayout cast at the start of
        // the block already succeeded on the same object.
        return new ToolbarPageBinding((LinearLayout) rootView, rootLayout, fragmentBeforeContainer,
            fragmentTopContainer, fragmentBottomContainer, flagTop, flagBottom, toolbar, toolbarLeading,
            toolbarCenter, toolbarTrailing, toolbarTitle);
        }
        // For example, with R.id.K3 absent, id ends as R.id.K3 after seven successful lookups, and
        // the thrown message names it.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    /**
     * Twelve positional parameters, several of the same type. The argument order in bind must
     * match, or views land in the wrong fields without a compile error.
     */
    public ToolbarPageBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout rootLayout,
            @NonNull FrameLayout fragmentBeforeContainer, @NonNull FrameLayout fragmentTopContainer,
            @NonNull FrameLayout fragmentBottomContainer, @NonNull ImageView flagTop,
            @NonNull ImageView flagBottom, @NonNull Toolbar toolbar, @NonNull TextView toolbarLeading,
            @NonNull TextView toolbarCenter, @NonNull TextView toolbarTrailing,
            @NonNull TextView toolbarTitle) {
        this.rootView = rootView;
        this.rootLayout = rootLayout;
        this.fragmentBeforeContainer = fragmentBeforeContainer;
        this.fragmentTopContainer = fragmentTopContainer;
        this.fragmentBottomContainer = fragmentBottomContainer;
        this.flagTop = flagTop;
        this.flagBottom = flagBottom;
        this.toolbar = toolbar;
        this.toolbarLeading = toolbarLeading;
        this.toolbarCenter = toolbarCenter;
        this.toolbarTrailing = toolbarTrailing;
        this.toolbarTitle = toolbarTitle;
    }

    /**
     * Returns rootView, not rootLayout, though the two are identical when built through bind.
     */
    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }
}
