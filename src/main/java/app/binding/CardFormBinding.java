/*
 * Binds a card-entry layout whose root is a LinearLayout. bind looks up the Stripe
 * CardMultilineWidget, a submit button, an icon and a message view in that order, then returns a
 * holder whose fields are fixed. Only bind is offered, so the caller supplies an already inflated
 * root.
 */
package app.binding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.stripe.android.view.CardMultilineWidget;

import world.letsgo.booster.android.R;

public final class CardFormBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final CardMultilineWidget cardWidget;

  @NonNull
  public final Button submitButton;

  @NonNull
  public final ImageView iconView;

  @NonNull
  public final TextView messageView;

  public CardFormBinding(@NonNull LinearLayout rootView, @NonNull CardMultilineWidget cardWidget,
      @NonNull Button submitButton, @NonNull ImageView iconView, @NonNull TextView messageView) {
    this.rootView = rootView;
    this.cardWidget = cardWidget;
    this.submitButton = submitButton;
    this.iconView = iconView;
    this.messageView = messageView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CardFormBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in a fixed order and stop at the first null. id keeps that lookup's value, so
    // the message below names exactly one missing view even if later ones are also absent.
    missingId: {
      id = R.id.d;
      CardMultilineWidget cardWidget = ViewBindings.findChildViewById(rootView, id);
      if (cardWidget == null) {
        break missingId;
      }

      id = R.id.j;
      Button submitButton = ViewBindings.findChildViewById(rootView, id);
      if (submitButton == null) {
        break missingId;
      }

      id = R.id.P0;
      ImageView iconView = ViewBindings.findChildViewById(rootView, id);
      if (iconView == null) {
        break missingId;
      }

      id = R.id.S3;
      TextView messageView = ViewBindings.findChildViewById(rootView, id);
      if (messageView == null) {
        break missingId;
      }

      // The cast assumes the root is a LinearLayout. Any other root type fails with
      // ClassCastException, and only after all four children were found.
      return new CardFormBinding((LinearLayout) rootView, cardWidget, submitButton, iconView,
          messageView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
