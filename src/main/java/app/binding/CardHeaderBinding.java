/*
 * Binds a CardView header holding a title, an included info row and a subtitle. bind finds the
 * title, then the info row's root, which it hands to InfoRowBinding.bind so the nested layout gets
 * its own typed holder, then the subtitle. RefreshListBinding uses this class for its header
 * include.
 */
package app.binding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import app.ui.binding.InfoRowBinding;

import world.letsgo.booster.android.R;

public final class CardHeaderBinding implements ViewBinding {
  @NonNull
  public final CardView rootView;

  @NonNull
  public final TextView titleView;

  @NonNull
  public final InfoRowBinding infoRow;

  @NonNull
  public final TextView subtitleView;

  public CardHeaderBinding(@NonNull CardView rootView, @NonNull TextView titleView,
      @NonNull InfoRowBinding infoRow, @NonNull TextView subtitleView) {
    this.rootView = rootView;
    this.titleView = titleView;
    this.infoRow = infoRow;
    this.subtitleView = subtitleView;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static CardHeaderBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.y0;
      TextView titleView = ViewBindings.findChildViewById(rootView, id);
      if (titleView == null) {
        break missingId;
      }

      id = R.id.u1;
      // The include is looked up as a plain View because its own binding checks the views inside
      // it, not this one.
      View infoRow = ViewBindings.findChildViewById(rootView, id);
      if (infoRow == null) {
        break missingId;
      }
      // Any exception from InfoRowBinding.bind propagates from here, before the subtitle is looked
      // up.
      InfoRowBinding binding_infoRow = InfoRowBinding.bind(infoRow);

      id = R.id.f3;
      TextView subtitleView = ViewBindings.findChildViewById(rootView, id);
      if (subtitleView == null) {
        break missingId;
      }

      return new CardHeaderBinding((CardView) rootView, titleView, binding_infoRow, subtitleView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
