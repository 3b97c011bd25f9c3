/*
 * Binds a LinearLayout root holding an included sub-layout and a toolbar; the include is wrapped
 * in a CardFormBinding, so its views are reached through toolbarInclude. inflate builds the tree
 * and calls bind. bind casts the root, binds the include and then finds the toolbar, ending with a
 * NullPointerException that names the first id not found.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import world.letsgo.booster.android.R;

public final class StripeCardInputBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  /**
   * Same object as rootView, taken from the root cast in bind.
   */
  @NonNull
  public final LinearLayout innerLayout;

  @NonNull
  public final CardFormBinding toolbarInclude;

  @NonNull
  public final Toolbar toolbar;

  public StripeCardInputBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout innerLayout,
      @NonNull CardFormBinding toolbarInclude, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.innerLayout = innerLayout;
    this.toolbarInclude = toolbarInclude;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static StripeCardInputBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false returns the layout's own root for bind. Manual attachment below needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.s, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static StripeCardInputBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block to report its id.
    int id;
    missingId: {
      // This cast happens before any lookup, so a root of the wrong type throws ClassCastException
      // first.
      LinearLayout innerLayout = (LinearLayout) rootView;

      id = R.id.c;
      View toolbarInclude = ViewBindings.findChildViewById(rootView, id);
      if (toolbarInclude == null) {
        break missingId;
      }
      // The include is bound before the toolbar is looked up, so its nested bind runs even if the
      // toolbar then turns out to be missing.
      CardFormBinding binding_toolbarInclude = CardFormBinding.bind(toolbarInclude);

      id = R.id.F3;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new StripeCardInputBinding((LinearLayout) rootView, innerLayout, binding_toolbarInclude,
          toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
