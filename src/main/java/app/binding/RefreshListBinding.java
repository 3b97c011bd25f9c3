/*
 * Binds a screen made of a header card, a swipe-to-refresh container with a RecyclerView, and a
 * toolbar, all under a LinearLayout root. inflate creates R.layout.K and calls bind. bind binds
 * the header include through CardHeaderBinding.bind before looking up the other views, so a
 * failure inside the header stops the whole bind. listContainer is the root itself, not a separate
 * child.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import world.letsgo.booster.android.R;

public final class RefreshListBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  /**
   * Nested holder for the header include; its own fields reach the title, info row and subtitle
   * inside it.
   */
  @NonNull
  public final CardHeaderBinding header;

  @NonNull
  public final SwipeRefreshLayout refreshLayout;

  @NonNull
  public final LinearLayout listContainer;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final Toolbar toolbar;

  public RefreshListBinding(@NonNull LinearLayout rootView, @NonNull CardHeaderBinding header,
      @NonNull SwipeRefreshLayout refreshLayout, @NonNull LinearLayout listContainer,
      @NonNull RecyclerView recyclerView, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.header = header;
    this.refreshLayout = refreshLayout;
    this.listContainer = listContainer;
    this.recyclerView = recyclerView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RefreshListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done by hand below so it happens only when attachToParent is true, and parent
    // must then be non-null.
    View root = inflater.inflate(R.layout.K, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RefreshListBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.t1;
      // Looked up as a plain View because CardHeaderBinding.bind does the typed checks of its
      // contents.
      View header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }
      // An exception from the nested bind surfaces here with that layout's own missing id, before
      // the refresh layout is searched.
      CardHeaderBinding binding_header = CardHeaderBinding.bind(header);

      id = R.id.c3;
      SwipeRefreshLayout refreshLayout = ViewBindings.findChildViewById(rootView, id);
      if (refreshLayout == null) {
        break missingId;
      }

      // Same object as rootView, kept as a second field.
      LinearLayout listContainer = (LinearLayout) rootView;

      id = R.id.d3;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.e3;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new RefreshListBinding((LinearLayout) rootView, binding_header, refreshLayout,
          listContainer, recyclerView, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
