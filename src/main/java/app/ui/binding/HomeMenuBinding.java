/*
 * Holds typed references to the views of a layout whose root is a RelativeLayout: two buttons,
 * four HomeImageView tiles, an inner RelativeLayout and two text views. The static bind method is
 * the only factory here. It searches an already built tree for each required child by resource ID
 * in a fixed order, then passes the results to the constructor, which only stores them. Nothing is
 * inflated here, so the caller supplies the tree, as MainDrawerBinding.bind does for its included
 * menu.
 */
package app.ui.binding;

import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import world.letsgo.booster.android.R;
import world.letsgo.booster.android.pages.home.HomeImageView;

public final class HomeMenuBinding implements ViewBinding {
  @NonNull
  public final RelativeLayout rootView;

  @NonNull
  public final Button button;

  @NonNull
  public final Button secondButton;

  @NonNull
  public final HomeImageView homeImageView;

  @NonNull
  public final HomeImageView secondHomeImageView;

  @NonNull
  public final HomeImageView thirdHomeImageView;

  @NonNull
  public final HomeImageView fourthHomeImageView;

  @NonNull
  public final RelativeLayout relativeLayout;

  @NonNull
  public final TextView textView;

  @NonNull
  public final TextView secondTextView;

  /**
   * Performs no checks; bind reaches this call only after every lookup returned non-null.
   */
  public HomeMenuBinding(@NonNull RelativeLayout rootView, @NonNull Button button,
      @NonNull Button secondButton, @NonNull HomeImageView homeImageView,
      @NonNull HomeImageView secondHomeImageView, @NonNull HomeImageView thirdHomeImageView,
      @NonNull HomeImageView fourthHomeImageView, @NonNull RelativeLayout relativeLayout,
      @NonNull TextView textView, @NonNull TextView secondTextView) {
    this.rootView = rootView;
    this.button = button;
    this.secondButton = secondButton;
    this.homeImageView = homeImageView;
    this.secondHomeImageView = secondHomeImageView;
    this.thirdHomeImageView = thirdHomeImageView;
    this.fourthHomeImageView = fourthHomeImageView;
    this.relativeLayout = relativeLayout;
    this.textView = textView;
    this.secondTextView = secondTextView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Returns a full binding or throws. Each found child is cast to its declared type, so a view of
   * another type raises ClassCastException rather than the NullPointerException below.
   */
  @NonNull
  public static HomeMenuBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block is a single exit for failures: any null lookup breaks out, skipping the
    // constructor, and id still holds that lookup's ID. For example, if both buttons resolve but
    // R.id.g1 does not, the break happens with id equal to R.id.g1.
    missingId: {
      id = R.id.j;
      Button button = (Button) ViewBindings.findChildViewById(rootView, id);
      if (button == null) {
        break missingId;
      }

      id = R.id.r;
      Button secondButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (secondButton == null) {
        break missingId;
      }

      id = R.id.g1;
      HomeImageView homeImageView = (HomeImageView) ViewBindings.findChildViewById(rootView, id);
      if (homeImageView == null) {
        break missingId;
      }

      id = R.id.h1;
      HomeImageView secondHomeImageView = (HomeImageView) ViewBindings.findChildViewById(rootView, id);
      if (secondHomeImageView == null) {
        break missingId;
      }

      id = R.id.i1;
      HomeImageView thirdHomeImageView = (HomeImageView) ViewBindings.findChildViewById(rootView, id);
      if (thirdHomeImageView == null) {
        break missingId;
      }

      id = R.id.j1;
      HomeImageView fourthHomeImageView = (HomeImageView) ViewBindings.findChildViewById(rootView, id);
      if (fourthHomeImageView == null) {
        break missingId;
      }

      id = R.id.t2;
      RelativeLayout relativeLayout = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (relativeLayout == null) {
        break missingId;
      }

      id = R.id.V3;
      TextView textView = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      id = R.id.g4;
      TextView secondTextView = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (secondTextView == null) {
        break missingId;
      }

      // The root is cast to RelativeLayout only here, after all children were found, so a root of
      // another type fails last.
      return new HomeMenuBinding((RelativeLayout) rootView, button, secondButton, homeImageView,
          secondHomeImageView, thirdHomeImageView, fourthHomeImageView, relativeLayout, textView,
          secondTextView);
    }
    // getResourceName turns the numeric ID into its resource name, so the message points at a
    // layout entry instead of a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
