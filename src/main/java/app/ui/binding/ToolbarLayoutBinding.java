package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import world.letsgo.booster.android.R;

public final class ToolbarLayoutBinding implements ViewBinding {
  public final LinearLayout rootView;

  /**
   * A full ScrollableListBinding for the included view rather than the raw view, so its fields can
   * be reached through this binding.
   */
  public final ScrollableListBinding includedToolbar;

  public final LinearLayout container;

  public final Toolbar toolbar;

  public ToolbarLayoutBinding(LinearLayout rootView, ScrollableListBinding includedToolbar,
      LinearLayout container, Toolbar toolbar) {
    this.rootView = rootView;
    this.includedToolbar = includedToolbar;
    this.container = container;
    this.toolbar = toolbar;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static ToolbarLayoutBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.I, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ToolbarLayoutBinding bind(View rootView) {
    // Each missing required view breaks out to the error below.
    int id;
    missingId: {
      id = R.id.S0;
      View includedToolbar = ViewBindings.findChildViewById(rootView, id);
      if (includedToolbar == null) {
        break missingId;
      }
      // Any exception from ScrollableListBinding.bind passes through unchanged, and it is raised
      // before the i2 lookup runs.
      ScrollableListBinding binding_includedToolbar = ScrollableListBinding.bind(includedToolbar);

      // Same object as rootView, taken by a cast because lookups search only the root's
      // descendants.
      LinearLayout container = (LinearLayout) rootView;

      id = R.id.i2;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new ToolbarLayoutBinding((LinearLayout) rootView, binding_includedToolbar, container,
          toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
