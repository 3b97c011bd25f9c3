/*
 * Binds a card whose CardView root holds a content LinearLayout and a value TextView. bind finds
 * both among the root's descendants, or throws a NullPointerException naming the first absent id.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import world.letsgo.booster.android.R;

public final class TextCardBinding implements ViewBinding {
  /**
   * Returned by getRoot, and typed as CardView so callers can use card methods without casting.
   */
  public final CardView rootView;

  public final LinearLayout contentLayout;

  public final TextView valueText;

  public TextCardBinding(CardView rootView, LinearLayout contentLayout, TextView valueText) {
    this.rootView = rootView;
    this.contentLayout = contentLayout;
    this.valueText = valueText;
  }

  @Override
  public CardView getRoot() {
    return rootView;
  }

  /**
   * The search order is f0 then i4, so with both missing the message names f0. The CardView cast
   * comes last, after both lookups succeed.
   */
  public static TextCardBinding bind(View rootView) {
    // Each missing required view breaks out to the error below.
    int id;
    missingId: {
      id = R.id.f0;
      LinearLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      id = R.id.i4;
      TextView valueText = ViewBindings.findChildViewById(rootView, id);
      if (valueText == null) {
        break missingId;
      }

      return new TextCardBinding((CardView) rootView, contentLayout, valueText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
