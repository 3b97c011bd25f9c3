/*
 * Binds a row whose root is a SlidingButtonView holding a label and an included checkable item.
 * inflate creates R.layout.d and calls bind. bind casts the root first, then finds the label and
 * the include. It binds the include through CheckableItemBinding.bind, so the holder also carries
 * that item's checkbox, icon and texts.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import world.letsgo.booster.android.R;
import world.letsgo.booster.android.pages.purchase.paychannel.SlidingButtonView;

public final class SlidingItemBinding implements ViewBinding {
  @NonNull
  public final SlidingButtonView rootView;

  @NonNull
  public final TextView labelView;

  @NonNull
  public final SlidingButtonView slidingView;

  @NonNull
  public final CheckableItemBinding checkable;

  /**
   * Parameter order differs from field order: slidingView comes second and labelView third. bind
   * passes the root for both rootView and slidingView.
   */
  public SlidingItemBinding(@NonNull SlidingButtonView rootView,
      @NonNull SlidingButtonView slidingView, @NonNull TextView labelView,
      @NonNull CheckableItemBinding checkable) {
    this.rootView = rootView;
    this.labelView = labelView;
    this.slidingView = slidingView;
    this.checkable = checkable;
  }

  @Override
  @NonNull
  public SlidingButtonView getRoot() {
    return rootView;
  }

  @NonNull
  public static SlidingItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.d, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SlidingItemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The cast comes before any lookup, so a root of the wrong type fails with
      // ClassCastException before id is set. Every break below follows an assignment to id.
      SlidingButtonView sliding = (SlidingButtonView) rootView;

      id = R.id.f0;
      TextView labelView = ViewBindings.findChildViewById(rootView, id);
      if (labelView == null) {
        break missingId;
      }

      id = R.id.k1;
      View checkable = ViewBindings.findChildViewById(rootView, id);
      if (checkable == null) {
        break missingId;
      }
      // An exception from the nested bind propagates with that layout's own missing id.
      CheckableItemBinding binding_checkable = CheckableItemBinding.bind(checkable);

      return new SlidingItemBinding(sliding, sliding, labelView, binding_checkable);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
