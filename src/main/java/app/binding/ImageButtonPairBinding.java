/*
 * Binds a LinearLayout root holding an image button and two included sub-layouts. The first
 * include is wrapped in an InputFormBinding and the second in a CredentialFormBinding, so their
 * views are reached through this object. inflate builds the tree and calls bind. bind casts the
 * root, then resolves the button and both includes in that order, and reports the first missing id
 * through a NullPointerException.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import world.letsgo.booster.android.R;

public final class ImageButtonPairBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  /**
   * Same object as rootView, filled by casting the root rather than by an id lookup.
   */
  @NonNull
  public final LinearLayout innerLayout;

  @NonNull
  public final InputFormBinding firstInclude;

  @NonNull
  public final ImageButton imageButton;

  @NonNull
  public final CredentialFormBinding secondInclude;

  /**
   * imageButton comes before the two include bindings here, unlike in the field order.
   */
  public ImageButtonPairBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout innerLayout, @NonNull ImageButton imageButton,
      @NonNull InputFormBinding firstInclude, @NonNull CredentialFormBinding secondInclude) {
    this.rootView = rootView;
    this.innerLayout = innerLayout;
    this.firstInclude = firstInclude;
    this.imageButton = imageButton;
    this.secondInclude = secondInclude;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ImageButtonPairBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false makes inflate return the layout's own root for bind. Attaching is done by
    // hand below, and then parent must be non-null.
    View root = inflater.inflate(R.layout.u, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ImageButtonPairBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block to report its id.
    int id;
    missingId: {
      // This cast runs before any lookup, so a root that is not a LinearLayout throws
      // ClassCastException even when every child exists.
      LinearLayout innerLayout = (LinearLayout) rootView;

      id = R.id.F0;
      ImageButton imageButton = ViewBindings.findChildViewById(rootView, id);
      if (imageButton == null) {
        break missingId;
      }

      id = R.id.C1;
      View firstInclude = ViewBindings.findChildViewById(rootView, id);
      if (firstInclude == null) {
        break missingId;
      }
      // Each include is bound right after it is found, so the first include's nested bind runs
      // before the second include is looked up at all.
      InputFormBinding binding_firstInclude = InputFormBinding.bind(firstInclude);

      id = R.id.D1;
      View secondInclude = ViewBindings.findChildViewById(rootView, id);
      if (secondInclude == null) {
        break missingId;
      }
      CredentialFormBinding binding_secondInclude = CredentialFormBinding.bind(secondInclude);

      return new ImageButtonPairBinding((LinearLayout) rootView, innerLayout, imageButton,
          binding_firstInclude, binding_secondInclude);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
