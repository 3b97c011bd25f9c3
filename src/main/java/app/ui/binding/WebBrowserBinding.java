/*
 * Binds the LinearLayoutCompat screen from R.layout.l, which holds a WebView, a ProgressBar and a
 * toolbar. inflate creates the tree and calls bind. bind finds the three children in that order
 * and throws a NullPointerException naming the first absent one. Otherwise it casts the root and
 * stores it as both rootLayout and contentLayout.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import world.letsgo.booster.android.R;

public final class WebBrowserBinding implements ViewBinding {

	@NonNull
	public final LinearLayoutCompat contentLayout;

	@NonNull
	public final LinearLayoutCompat rootLayout;

	@NonNull
	public final WebView webView;

	@NonNull
	public final ProgressBar progressBar;

	@NonNull
	public final Toolbar toolbar;

	public WebBrowserBinding(@NonNull LinearLayoutCompat rootLayout, @NonNull WebView webView, @NonNull ProgressBar progressBar, @NonNull Toolbar toolbar, @NonNull LinearLayoutCompat contentLayout) {
		this.rootLayout = rootLayout;
		this.contentLayout = contentLayout;
		this.webView = webView;
		this.progressBar = progressBar;
		this.toolbar = toolbar;
	}

	@NonNull
	@Override
	public LinearLayoutCompat getRoot() {
		return rootLayout;
	}

	/**
	 * addView is called on parent only when attachRoot is true, so parent may be null only
	 * otherwise.
	 */
	@NonNull
	public static WebBrowserBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachRoot) {
		View root = inflater.inflate(R.layout.l, parent, false);
		if (attachRoot) {
			parent.addView(root);
		}
		return bind(root);
	}

	@NonNull
	public static WebBrowserBinding bind(@NonNull View rootView) {
		int id;
		// A break carries id, still set to the missing view's id, to the throw below.
		missingId: {
			id = R.id.d;
			WebView webView = ViewBindings.findChildViewById(rootView, id);
			if (webView == null) {
				break missingId;
			}

			id = R.id.Z1;
			ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
			if (progressBar == null) {
				break missingId;
			}

			id = R.id.h3;
			Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
			if (toolbar == null) {
				break missingId;
			}

			// The cast is the last step. A non-LinearLayoutCompat root throws ClassCastException
			// only after all three children are found.
			LinearLayoutCompat contentLayout = (LinearLayoutCompat) rootView;

			// contentLayout is passed for both rootLayout and contentLayout.
			return new WebBrowserBinding(contentLayout, webView, progressBar, toolbar, contentLayout);
		}
		String missingId = rootView.getResources().getResourceName(id);
		throw new NullPointerException("Missing required view with ID: ".concat(missingId));
	}
}
