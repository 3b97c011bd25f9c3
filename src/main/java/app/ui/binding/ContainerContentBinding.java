/*
 * Holds the loading panel's views for callers to read. bind looks up the progress bar and the
 * message text by id inside the given view and uses that view itself as the root. It returns the
 * binding only when both children are found. Otherwise it throws NullPointerException with the
 * missing view's resource name, looked up through the view's resources. The constructor only
 * stores what it is given and checks nothing.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import world.letsgo.booster.android.R;

/**
 * Binding for the loading panel included in ContainerBinding: a LinearLayout root (loadingLayout)
 * holding a progress bar and its message.
 */
public final class ContainerContentBinding implements ViewBinding {
    @NonNull
    public final LinearLayout rootView;

    @NonNull
    public final LinearLayout loadingLayout;

    @NonNull
    public final ProgressBar progressBar;

    @NonNull
    public final TextView messageText;

    public ContainerContentBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout loadingLayout,
            @NonNull ProgressBar progressBar, @NonNull TextView messageText) {
        this.rootView = rootView;
        this.loadingLayout = loadingLayout;
        this.progressBar = progressBar;
        this.messageText = messageText;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ContainerContentBinding bind(@NonNull View rootView) {
        // A missing required child breaks out and is reported by its resource name.
        int id;
        missingId: {
            // The root itself is cast, so loadingLayout and rootView end up as the same object. A
            // root that is not a LinearLayout throws ClassCastException before any lookup, not the
            // missing-view error.
            LinearLayout loadingLayout = (LinearLayout) rootView;

            // The progress bar is looked up first, so if both children are missing, the error
            // names loading_progress and the message text is never searched.
            id = R.id.loading_progress;
            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }

            id = R.id.loading_message;
            TextView messageText = ViewBindings.findChildViewById(rootView, id);
            if (messageText == null) {
                break missingId;
            }

            return new ContainerContentBinding((LinearLayout) rootView, loadingLayout, progressBar,
                    messageText);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
