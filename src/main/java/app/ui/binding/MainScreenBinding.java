/*
 * Binds the ConstraintLayout-rooted screen from R.layout.q: an app bar, a toolbar, one button,
 * five images, an info LinearLayout and three TextViews. inflate creates the tree and passes its
 * root to bind. bind looks up the twelve children in a fixed order and casts the root. The first
 * absent id ends the lookups with a NullPointerException naming it, and on success rootLayout and
 * bodyLayout are the same root object.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;

import world.letsgo.booster.android.R;

public final class MainScreenBinding implements ViewBinding {

	@NonNull
	public final AppBarLayout appBarLayout;

	@NonNull
	public final Button actionButton;

	@NonNull
	public final LinearLayout infoLayout;

	/**
	 * This is the same ConstraintLayout that bodyLayout holds, and getRoot returns it.
	 */
	@NonNull
	public final ConstraintLayout rootLayout;

	@NonNull
	public final ImageView imageOne;

	@NonNull
	public final ImageView imageTwo;

	@NonNull
	public final ImageView imageThree;

	@NonNull
	public final ImageView imageFour;

	@NonNull
	public final ImageView imageFive;

	@NonNull
	public final ConstraintLayout bodyLayout;

	@NonNull
	public final TextView titleText;

	@NonNull
	public final Toolbar toolbar;

	@NonNull
	public final TextView footerText;

	@NonNull
	public final TextView subtitleText;

	/**
	 * The parameters are ordered differently from the fields. bind passes the root both first and
	 * in the eleventh position, as bodyLayout.
	 */
	public MainScreenBinding(@NonNull ConstraintLayout rootLayout, @NonNull AppBarLayout appBarLayout, @NonNull Button actionButton, @NonNull ImageView imageOne, @NonNull ImageView imageTwo, @NonNull ImageView imageThree, @NonNull ImageView imageFour, @NonNull ImageView imageFive, @NonNull LinearLayout infoLayout, @NonNull TextView titleText, @NonNull ConstraintLayout bodyLayout, @NonNull TextView subtitleText, @NonNull Toolbar toolbar, @NonNull TextView footerText) {
		this.rootLayout = rootLayout;
		this.appBarLayout = appBarLayout;
		this.actionButton = actionButton;
		this.infoLayout = infoLayout;
		this.imageOne = imageOne;
		this.imageTwo = imageTwo;
		this.imageThree = imageThree;
		this.imageFour = imageFour;
		this.imageFive = imageFive;
		this.bodyLayout = bodyLayout;
		this.titleText = titleText;
		this.toolbar = toolbar;
		this.footerText = footerText;
		this.subtitleText = subtitleText;
	}

	@NonNull
	@Override
	public ConstraintLayout getRoot() {
		return rootLayout;
	}

	/**
	 * parent lends layout params to the inflated root without adopting it. attachRoot true then
	 * adds the root with addView, which needs a non-null parent.
	 */
	@NonNull
	public static MainScreenBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachRoot) {
		View root = inflater.inflate(R.layout.q, parent, false);
		if (attachRoot) {
			parent.addView(root);
		}
		return bind(root);
	}

	@NonNull
	public static MainScreenBinding bind(@NonNull View rootView) {
		int id;
		// Leaving this block by break is the only route to the throw. id then holds the last id
		// searched, which is the missing one.
		missingId: {
			id = R.id.c;
			AppBarLayout appBarLayout = ViewBindings.findChildViewById(rootView, id);
			if (appBarLayout == null) {
				break missingId;
			}

			id = R.id.n;
			Button actionButton = ViewBindings.findChildViewById(rootView, id);
			if (actionButton == null) {
				break missingId;
			}

			id = R.id.w0;
			ImageView imageOne = ViewBindings.findChildViewById(rootView, id);
			if (imageOne == null) {
				break missingId;
			}

			id = R.id.z0;
			ImageView imageTwo = ViewBindings.findChildViewById(rootView, id);
			if (imageTwo == null) {
				break missingId;
			}

			id = R.id.D0;
			ImageView imageThree = ViewBindings.findChildViewById(rootView, id);
			if (imageThree == null) {
				break missingId;
			}

			id = R.id.H0;
			ImageView imageFour = ViewBindings.findChildViewById(rootView, id);
			if (imageFour == null) {
				break missingId;
			}

			id = R.id.I0;
			ImageView imageFive = ViewBindings.findChildViewById(rootView, id);
			if (imageFive == null) {
				break missingId;
			}

			id = R.id.v1;
			LinearLayout infoLayout = ViewBindings.findChildViewById(rootView, id);
			if (infoLayout == null) {
				break missingId;
			}

			id = R.id.e2;
			TextView titleText = ViewBindings.findChildViewById(rootView, id);
			if (titleText == null) {
				break missingId;
			}

			// The cast comes after the title lookup. With a non-ConstraintLayout root,
			// ClassCastException appears only once the first eight children are found.
			ConstraintLayout bodyLayout = (ConstraintLayout) rootView;

			id = R.id.f2;
			TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
			if (subtitleText == null) {
				break missingId;
			}

			id = R.id.g2;
			Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
			if (toolbar == null) {
				break missingId;
			}

			id = R.id.F2;
			TextView footerText = ViewBindings.findChildViewById(rootView, id);
			if (footerText == null) {
				break missingId;
			}

			// bodyLayout is passed for both rootLayout and bodyLayout.
			return new MainScreenBinding(bodyLayout, appBarLayout, actionButton, imageOne, imageTwo, imageThree, imageFour, imageFive, infoLayout, titleText, bodyLayout, subtitleText, toolbar, footerText);
		}
		// The resource name of the missing id, not its int value, goes into the message.
		String missingId = rootView.getResources().getResourceName(id);
		throw new NullPointerException("Missing required view with ID: ".concat(missingId));
	}
}
