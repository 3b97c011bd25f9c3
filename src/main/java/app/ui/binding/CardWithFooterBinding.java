/*
 * Holds typed references to a card layout's views. bind looks up two TextViews and an included
 * footer under a CardView root, and wraps the footer in its own SwitchItemBinding. It fails with a
 * NullPointerException naming the first absent id.
 */
package app.ui.binding;

import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import world.letsgo.booster.android.R;

public final class CardWithFooterBinding implements ViewBinding {
  public final CardView rootView;

  public final TextView globalSpeed;

  /**
   * Binding for the included footer, built by SwitchItemBinding.bind from the view found under U0
   * rather than stored as a raw View.
   */
  public final SwitchItemBinding includedFooter;

  public final TextView smartStream;

  public CardWithFooterBinding(CardView rootView, TextView globalSpeed,
      SwitchItemBinding includedFooter, TextView smartStream) {
    this.rootView = rootView;
    this.globalSpeed = globalSpeed;
    this.includedFooter = includedFooter;
    this.smartStream = smartStream;
  }

  @Override
  public CardView getRoot() {
    return rootView;
  }

  public static CardWithFooterBinding bind(View rootView) {
    // Each missing required view breaks out to the error below.
    int id;
    missingId: {
      id = R.id.global_speed;
      TextView globalSpeed = ViewBindings.findChildViewById(rootView, id);
      if (globalSpeed == null) {
        break missingId;
      }

      id = R.id.U0;
      View includedFooter = ViewBindings.findChildViewById(rootView, id);
      if (includedFooter == null) {
        break missingId;
      }
      // Runs before the smart_stream lookup, so an exception thrown by the nested bind surfaces
      // ahead of a missing smart_stream.
      SwitchItemBinding binding_includedFooter = SwitchItemBinding.bind(includedFooter);

      id = R.id.smart_stream;
      TextView smartStream = ViewBindings.findChildViewById(rootView, id);
      if (smartStream == null) {
        break missingId;
      }

      return new CardWithFooterBinding((CardView) rootView, globalSpeed, binding_includedFooter,
          smartStream);
    }
    // id still holds the last id tried, so the message names the first view absent in lookup
    // order; for example, it ends in "id/smart_stream" when only that view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
