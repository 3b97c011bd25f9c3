/*
 * Inflates or wraps R.layout.n, a LinearLayoutCompat root holding a WebView, a ProgressBar and an
 * appcompat Toolbar, and keeps them in final fields. inflate passes the new tree to bind. bind
 * looks up the three children in order and throws a NullPointerException naming the first id with
 * no view. The root is stored twice, as rootView and contentContainer, and both hold the same
 * object after bind.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;

import world.letsgo.booster.android.R;

public final class WebPageBinding implements androidx.viewbinding.ViewBinding {
    @NonNull
    public final LinearLayoutCompat rootView;

    @NonNull
    public final WebView fragmentWebview;

    @NonNull
    public final ProgressBar progressBar;

    @NonNull
    public final Toolbar toolbar;

    @NonNull
    public final LinearLayoutCompat contentContainer;

    @NonNull
    public static WebPageBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToRoot) {
        // Inflated unattached, so the method gets the layout's root back rather than parent.
        View root = inflater.inflate(R.layout.n, parent, false);
        // A null parent with attachToRoot true fails in addView. The view joins parent before bind
        // can throw.
        if (attachToRoot) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static WebPageBinding bind(@NonNull View rootView) {
        int id;
        // Left with the id of the first required view that is missing.
        missingId: {
        id = R.id.h;
        // A view under R.id.h whose class is not WebView throws ClassCastException here instead of
        // the missing-view error.
        WebView fragmentWebview = (WebView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
        if (fragmentWebview == null) {
          break missingId;
        }

        id = R.id.A2;
        ProgressBar progressBar = (ProgressBar) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
        if (progressBar == null) {
          break missingId;
        }

        id = R.id.I3;
        Toolbar toolbar = (Toolbar) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
        if (toolbar == null) {
          break missingId;
        }

        // Cast after the lookups, so absent children are reported before a wrong root class. It is
        // the same object as the rootView argument below.
        LinearLayoutCompat contentContainer = (LinearLayoutCompat) rootView;

        return new WebPageBinding((LinearLayoutCompat) rootView, fragmentWebview, progressBar, toolbar,
            contentContainer);
        }
        // For example, an absent progress bar leaves id at R.id.A2, and R.id.I3 is never looked
        // up.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    public WebPageBinding(@NonNull LinearLayoutCompat rootView, @NonNull WebView fragmentWebview,
            @NonNull ProgressBar progressBar, @NonNull Toolbar toolbar,
            @NonNull LinearLayoutCompat contentContainer) {
        this.rootView = rootView;
        this.fragmentWebview = fragmentWebview;
        this.progressBar = progressBar;
        this.toolbar = toolbar;
        this.contentContainer = contentContainer;
    }

    @Override
    @NonNull
    public LinearLayoutCompat getRoot() {
        return rootView;
    }
}
