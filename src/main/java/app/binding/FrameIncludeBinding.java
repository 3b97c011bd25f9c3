/*
 * Wraps a FrameLayout root whose one looked-up child is an included sub-layout, bound through
 * ContentPanelBinding so its views are reached through includeBinding. Only bind is offered, so
 * the caller must inflate the tree first.
 */
package app.binding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import world.letsgo.booster.android.R;

public final class FrameIncludeBinding implements ViewBinding {
  @NonNull
  public final FrameLayout rootView;

  @NonNull
  public final FrameLayout contentFrame;

  @NonNull
  public final ContentPanelBinding includeBinding;

  public FrameIncludeBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout contentFrame,
      @NonNull ContentPanelBinding includeBinding) {
    this.rootView = rootView;
    this.contentFrame = contentFrame;
    this.includeBinding = includeBinding;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FrameIncludeBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block to report its id.
    int id;
    missingId: {
      // contentFrame is the root itself cast to FrameLayout; a root of another type throws
      // ClassCastException here, before any lookup.
      FrameLayout contentFrame = (FrameLayout) rootView;

      id = R.id.q1;
      View includeBinding = ViewBindings.findChildViewById(rootView, id);
      if (includeBinding == null) {
        break missingId;
      }
      // The included view is passed on whole, so its own child lookups happen inside
      // ContentPanelBinding.bind.
      ContentPanelBinding binding_includeBinding = ContentPanelBinding.bind(includeBinding);

      return new FrameIncludeBinding((FrameLayout) rootView, contentFrame, binding_includeBinding);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
