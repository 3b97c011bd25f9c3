/*
 * Binds an image-and-label card: bind finds one ImageView and one TextView below a CardView root
 * and stores them in final fields, or throws naming the first id not found.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import world.letsgo.booster.android.R;

public final class ImageCardBinding implements ViewBinding {
  public final CardView rootView;

  public final ImageView iconImage;

  public final TextView labelText;

  public ImageCardBinding(CardView rootView, ImageView iconImage, TextView labelText) {
    this.rootView = rootView;
    this.iconImage = iconImage;
    this.labelText = labelText;
  }

  @Override
  public CardView getRoot() {
    return rootView;
  }

  /**
   * Lookups search only the descendants of rootView, in the order C0 then D3. A root that is not a
   * CardView can pass both lookups and then fail the cast with a ClassCastException.
   */
  public static ImageCardBinding bind(View rootView) {
    // Each missing required view breaks out to the error below.
    int id;
    missingId: {
      id = R.id.C0;
      ImageView iconImage = ViewBindings.findChildViewById(rootView, id);
      if (iconImage == null) {
        break missingId;
      }

      id = R.id.D3;
      TextView labelText = ViewBindings.findChildViewById(rootView, id);
      if (labelText == null) {
        break missingId;
      }

      return new ImageCardBinding((CardView) rootView, iconImage, labelText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
