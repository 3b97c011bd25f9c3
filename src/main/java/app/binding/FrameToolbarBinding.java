/*
 * Binds a layout whose LinearLayout root holds an included header, a content frame, a toolbar and
 * an image, each found by id, and wraps the header in an ItemBinding. inflate creates the tree and
 * defers to bind. bind resolves the views in a fixed order and stops at the first missing one with
 * a NullPointerException naming its id. The root is exposed both as rootView and as footerLayout.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import world.letsgo.booster.android.R;

public final class FrameToolbarBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final FrameLayout contentFrame;

  @NonNull
  public final ItemBinding headerBinding;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final LinearLayout footerLayout;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Argument order differs from the field order: headerBinding comes second and imageView last.
   */
  public FrameToolbarBinding(@NonNull LinearLayout rootView, @NonNull ItemBinding headerBinding,
      @NonNull FrameLayout contentFrame, @NonNull Toolbar toolbar,
      @NonNull LinearLayout footerLayout, @NonNull ImageView imageView) {
    this.rootView = rootView;
    this.contentFrame = contentFrame;
    this.headerBinding = headerBinding;
    this.imageView = imageView;
    this.footerLayout = footerLayout;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FrameToolbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, inflate returns the layout root itself, which is the view bind
    // expects. Attaching to parent happens below only when asked, and parent must then be
    // non-null.
    View root = inflater.inflate(R.layout.q, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FrameToolbarBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block to report its id.
    int id;
    missingId: {
      id = R.id.x1;
      View headerBinding = ViewBindings.findChildViewById(rootView, id);
      if (headerBinding == null) {
        break missingId;
      }
      // The header view is bound as a nested ItemBinding before the remaining lookups, so that
      // nested bind runs ahead of the checks for the frame, toolbar and image.
      ItemBinding binding_headerBinding = ItemBinding.bind(headerBinding);

      id = R.id.B2;
      FrameLayout contentFrame = ViewBindings.findChildViewById(rootView, id);
      if (contentFrame == null) {
        break missingId;
      }

      id = R.id.I3;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reuses the root as footerLayout. The cast leaves id untouched, and a root that is not a
      // LinearLayout throws ClassCastException here.
      LinearLayout footerLayout = (LinearLayout) rootView;

      id = R.id.V4;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      return new FrameToolbarBinding((LinearLayout) rootView, binding_headerBinding, contentFrame,
          toolbar, footerLayout, imageView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
