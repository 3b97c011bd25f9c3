/*
 * Binds a LinearLayout screen frame with an included nav bar and a toolbar. inflate creates
 * R.layout.J and calls bind. bind binds the include through NestedScrollBinding.bind, casts the
 * root for rootLayout, then finds the toolbar. It stops with a named NullPointerException at the
 * first missing view.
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

public final class ToolbarIncludeBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final NestedScrollBinding navBar;

  @NonNull
  public final LinearLayout rootLayout;

  @NonNull
  public final Toolbar toolbar;

  /**
   * bind passes the same LinearLayout for rootView and rootLayout.
   */
  public ToolbarIncludeBinding(@NonNull LinearLayout rootView, @NonNull NestedScrollBinding navBar,
      @NonNull LinearLayout rootLayout, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.navBar = navBar;
    this.rootLayout = rootLayout;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ToolbarIncludeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.J, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ToolbarIncludeBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.s1;
      // Found as a plain View so that NestedScrollBinding.bind checks its own contents. An
      // exception from there stops this bind before the toolbar is searched.
      View navBar = ViewBindings.findChildViewById(rootView, id);
      if (navBar == null) {
        break missingId;
      }
      NestedScrollBinding binding_navBar = NestedScrollBinding.bind(navBar);

      // The cast sits between lookups, so a root that is not a LinearLayout fails here only after
      // the nav bar has been bound.
      LinearLayout rootLayout = (LinearLayout) rootView;

      id = R.id.N2;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new ToolbarIncludeBinding((LinearLayout) rootView, binding_navBar, rootLayout,
          toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
