/*
 * Binds an already inflated tree with a FrameLayout root, resolving a header layout, a
 * NestedScrollView, a RecyclerView and a text view by id. Only bind is provided. It stops at the
 * first missing view with a NullPointerException naming its resource; otherwise it passes the four
 * views to the constructor in lookup order.
 */
package app.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import world.letsgo.booster.android.R;

public final class NestedScrollBinding implements ViewBinding {
  @NonNull
  public final FrameLayout rootView;

  @NonNull
  public final TextView emptyText;

  @NonNull
  public final LinearLayout listHeader;

  @NonNull
  public final RecyclerView recyclerList;

  @NonNull
  public final NestedScrollView scrollView;

  /**
   * Parameters follow bind's lookup order, which differs from the field order.
   */
  public NestedScrollBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout listHeader,
      @NonNull NestedScrollView scrollView, @NonNull RecyclerView recyclerList,
      @NonNull TextView emptyText) {
    this.rootView = rootView;
    this.emptyText = emptyText;
    this.listHeader = listHeader;
    this.recyclerList = recyclerList;
    this.scrollView = scrollView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NestedScrollBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block to report its id.
    int id;
    missingId: {
      // Lookups search below the root. If the header and the text view were both absent, the
      // header's id would be the one reported.
      id = R.id.Z1;
      LinearLayout listHeader = ViewBindings.findChildViewById(rootView, id);
      if (listHeader == null) {
        break missingId;
      }

      id = R.id.u2;
      NestedScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.L2;
      RecyclerView recyclerList = ViewBindings.findChildViewById(rootView, id);
      if (recyclerList == null) {
        break missingId;
      }

      id = R.id.z4;
      TextView emptyText = ViewBindings.findChildViewById(rootView, id);
      if (emptyText == null) {
        break missingId;
      }

      // The root is cast only here, after all four lookups succeed, so a root that is not a
      // FrameLayout raises ClassCastException rather than the missing-view error.
      return new NestedScrollBinding((FrameLayout) rootView, listHeader, scrollView, recyclerList,
          emptyText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
