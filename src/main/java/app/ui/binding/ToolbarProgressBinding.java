/*
 * Binds a LinearLayout-rooted layout holding a card, two inner linear layouts, a progress bar, a
 * Toolbar and five text views. inflate builds it from R.layout.r, optionally attaches it, and
 * delegates to bind. bind walks ten IDs in a fixed order, and each lookup must succeed before the
 * next is tried. So the thrown message names the first missing one. No nested bindings are
 * involved, so every missing-view error names one of these ten IDs.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import world.letsgo.booster.android.R;

public final class ToolbarProgressBinding implements ViewBinding {
    @NonNull
    public final LinearLayout rootView;

    @NonNull
    public final CardView card;

    @NonNull
    public final LinearLayout content;

    @NonNull
    public final LinearLayout body;

    @NonNull
    public final ProgressBar progress;

    @NonNull
    public final Toolbar toolbar;

    @NonNull
    public final TextView title;

    @NonNull
    public final TextView subtitle;

    @NonNull
    public final TextView status;

    @NonNull
    public final TextView detail;

    @NonNull
    public final TextView footer;

    /**
     * The eleven parameters are assigned to fields of the same names, in the same order.
     */
    public ToolbarProgressBinding(@NonNull LinearLayout rootView, @NonNull CardView card,
            @NonNull LinearLayout content, @NonNull LinearLayout body,
            @NonNull ProgressBar progress, @NonNull Toolbar toolbar, @NonNull TextView title,
            @NonNull TextView subtitle, @NonNull TextView status, @NonNull TextView detail,
            @NonNull TextView footer) {
        this.rootView = rootView;
        this.card = card;
        this.content = content;
        this.body = body;
        this.progress = progress;
        this.toolbar = toolbar;
        this.title = title;
        this.subtitle = subtitle;
        this.status = status;
        this.detail = detail;
        this.footer = footer;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ToolbarProgressBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is passed for layout parameters, but attachment is left to the addView below.
        View root = inflater.inflate(R.layout.r, parent, false);
        // parent may be null only if attachToParent is false; otherwise addView throws.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ToolbarProgressBinding bind(@NonNull View rootView) {
        // A missing required child breaks out and is reported by its resource name.
        int id;
        missingId: {
            // Example: if R.id.A, R.id.x1 and R.id.K1 resolve but R.id.c2 does not, the break
            // leaves id set to R.id.c2 and getResourceName reports that entry.
            id = R.id.A;
            CardView card = ViewBindings.findChildViewById(rootView, id);
            if (card == null) {
                break missingId;
            }

            id = R.id.x1;
            LinearLayout content = ViewBindings.findChildViewById(rootView, id);
            if (content == null) {
                break missingId;
            }

            id = R.id.K1;
            LinearLayout body = ViewBindings.findChildViewById(rootView, id);
            if (body == null) {
                break missingId;
            }

            id = R.id.c2;
            // A view with this ID that is not a ProgressBar fails with ClassCastException at this
            // assignment instead of taking the missing-view path.
            ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
            if (progress == null) {
                break missingId;
            }

            id = R.id.f3;
            Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            id = R.id.u3;
            TextView title = ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }

            id = R.id.v3;
            TextView subtitle = ViewBindings.findChildViewById(rootView, id);
            if (subtitle == null) {
                break missingId;
            }

            id = R.id.w3;
            TextView status = ViewBindings.findChildViewById(rootView, id);
            if (status == null) {
                break missingId;
            }

            id = R.id.z3;
            TextView detail = ViewBindings.findChildViewById(rootView, id);
            if (detail == null) {
                break missingId;
            }

            id = R.id.A3;
            TextView footer = ViewBindings.findChildViewById(rootView, id);
            if (footer == null) {
                break missingId;
            }

            // The root is cast only after all ten lookups; if it is not a LinearLayout this throws
            // ClassCastException.
            return new ToolbarProgressBinding((LinearLayout) rootView, card, content, body,
                    progress, toolbar, title, subtitle, status, detail, footer);
        }
        // The root's resources supply the name; this line runs only when a lookup broke out of the
        // block.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
