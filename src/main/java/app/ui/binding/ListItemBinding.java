/*
 * Wraps a list row whose root is a CardView, exposing a check box, two text views and an image
 * view. inflate builds the row from its layout resource and hands it to bind, which looks up each
 * child by ID and throws on the first one missing.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import world.letsgo.booster.android.R;

public final class ListItemBinding implements ViewBinding {
  @NonNull
  public final CardView rootView;

  @NonNull
  public final CheckBox checkBox;

  /**
   * Not a separate child: bind sets it to the root view itself, so it is the same object as
   * rootView.
   */
  @NonNull
  public final CardView cardView;

  @NonNull
  public final TextView textView;

  @NonNull
  public final TextView secondTextView;

  @NonNull
  public final ImageView imageView;

  public ListItemBinding(@NonNull CardView rootView, @NonNull CheckBox checkBox,
      @NonNull CardView cardView, @NonNull TextView textView, @NonNull TextView secondTextView,
      @NonNull ImageView imageView) {
    this.rootView = rootView;
    this.checkBox = checkBox;
    this.cardView = cardView;
    this.textView = textView;
    this.secondTextView = secondTextView;
    this.imageView = imageView;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.E;
      CheckBox checkBox = (CheckBox) ViewBindings.findChildViewById(rootView, id);
      if (checkBox == null) {
        break missingId;
      }

      // No lookup is needed because the card is the root; this cast, like the one in the return,
      // throws ClassCastException if the root is not a CardView.
      CardView cardView = (CardView) rootView;

      id = R.id.L;
      TextView textView = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      id = R.id.L1;
      TextView secondTextView = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (secondTextView == null) {
        break missingId;
      }

      id = R.id.T1;
      ImageView imageView = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      return new ListItemBinding((CardView) rootView, checkBox, cardView, textView,
          secondTextView, imageView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  /**
   * Inflates with attachToParent false so the inflater returns the row itself while still using
   * parent to build its layout params; attaching is then done by hand. When attachToParent is
   * true, parent must be non-null because addView is called on it.
   */
  @NonNull
  public static ListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.x, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
