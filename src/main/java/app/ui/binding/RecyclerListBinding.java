/*
 * Binds a list screen rooted at a LinearLayout. inflate builds fragment_line_country and passes it
 * to bind, which wraps an included card in a CardWithFooterBinding, finds a SwipeRefreshLayout, a
 * RecyclerView and a Toolbar, and reuses the root as container. Any absent id ends bind with a
 * NullPointerException naming it, and failures inside the nested CardWithFooterBinding.bind
 * propagate unchanged.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import world.letsgo.booster.android.R;

/**
 * Five views plus the root. container is the same object as rootView, and includeMethodSwitch is a
 * nested CardWithFooterBinding whose own bind needs a CardView root.
 */
public final class RecyclerListBinding implements ViewBinding {
  public final LinearLayout rootView;

  public final CardWithFooterBinding includeMethodSwitch;

  public final SwipeRefreshLayout swipeRefresh;

  public final LinearLayout container;

  public final RecyclerView recyclerView;

  public final Toolbar toolbar;

  public RecyclerListBinding(LinearLayout rootView, CardWithFooterBinding includeMethodSwitch,
      SwipeRefreshLayout swipeRefresh, LinearLayout container, RecyclerView recyclerView,
      Toolbar toolbar) {
    this.rootView = rootView;
    this.includeMethodSwitch = includeMethodSwitch;
    this.swipeRefresh = swipeRefresh;
    this.container = container;
    this.recyclerView = recyclerView;
    this.toolbar = toolbar;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * When attachToParent is true, parent must be non-null because addView is called on it. The
   * returned binding's root is the inflated view, not parent.
   */
  public static RecyclerListBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_line_country, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static RecyclerListBinding bind(View rootView) {
    // Each missing required view breaks out to the error below.
    int id;
    missingId: {
      id = R.id.T0;
      View includeMethodSwitch = ViewBindings.findChildViewById(rootView, id);
      if (includeMethodSwitch == null) {
        break missingId;
      }
      // Runs before x2, y2 and z2 are looked up, so a card missing its own global_speed reports
      // that id even if later views here are also missing.
      CardWithFooterBinding binding_includeMethodSwitch = CardWithFooterBinding.bind(includeMethodSwitch);

      id = R.id.x2;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      // findChildViewById never returns the root itself, so container is taken from the root by a
      // cast. A root that is not a LinearLayout throws a ClassCastException here, after the card
      // lookup and the swipe refresh lookup have already passed.
      LinearLayout container = (LinearLayout) rootView;

      id = R.id.y2;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.z2;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new RecyclerListBinding((LinearLayout) rootView, binding_includeMethodSwitch, swipeRefresh,
          container, recyclerView, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
