/*
 * Holds typed references to the views of one card layout, so callers reach its icon and three text
 * views without repeated lookups. inflate creates R.layout.h and passes the new root to bind. bind
 * finds each required child by id, stops at the first one missing, and either builds the holder or
 * throws naming that id. Every field is set once in the constructor and never changes.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import world.letsgo.booster.android.R;

public final class CardDetailBinding implements ViewBinding {
  @NonNull
  public final CardView rootView;

  @NonNull
  public final ImageView iconView;

  @NonNull
  public final CardView contentCard;

  @NonNull
  public final TextView titleView;

  @NonNull
  public final TextView subtitleView;

  @NonNull
  public final TextView detailView;

  /**
   * When built by bind, rootView and contentCard receive the same CardView, so changes through
   * either field act on one view.
   */
  public CardDetailBinding(@NonNull CardView rootView, @NonNull ImageView iconView,
      @NonNull CardView contentCard, @NonNull TextView titleView, @NonNull TextView subtitleView,
      @NonNull TextView detailView) {
    this.rootView = rootView;
    this.iconView = iconView;
    this.contentCard = contentCard;
    this.titleView = titleView;
    this.subtitleView = subtitleView;
    this.detailView = detailView;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static CardDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater give the root layout params from the parent. Passing false
    // holds back attaching, so the step below attaches only when asked.
    View root = inflater.inflate(R.layout.h, parent, false);
    // When attachToParent is true, parent must be non-null or addView fails.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CardDetailBinding bind(@NonNull View rootView) {
    int id;
    // id always holds the last id looked up, so after any break it names the view that was not
    // found, which the exception below relies on.
    missingId: {
      id = R.id.L1;
      ImageView iconView = ViewBindings.findChildViewById(rootView, id);
      if (iconView == null) {
        break missingId;
      }

      // The root itself is cast here. A root that is not a CardView raises ClassCastException
      // instead of the missing-view exception.
      CardView contentCard = (CardView) rootView;

      id = R.id.U3;
      TextView titleView = ViewBindings.findChildViewById(rootView, id);
      if (titleView == null) {
        break missingId;
      }

      id = R.id.a4;
      TextView subtitleView = ViewBindings.findChildViewById(rootView, id);
      if (subtitleView == null) {
        break missingId;
      }

      id = R.id.s4;
      TextView detailView = ViewBindings.findChildViewById(rootView, id);
      if (detailView == null) {
        break missingId;
      }

      return new CardDetailBinding((CardView) rootView, iconView, contentCard, titleView,
          subtitleView, detailView);
    }
    // getResourceName turns the numeric id into its resource name for the message; this runs only
    // on the failure path.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
