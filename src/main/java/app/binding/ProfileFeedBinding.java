/*
 * Binds a LinearLayout root carrying a toolbar, a CustomProfileView, two images, header and footer
 * layouts, a RecyclerView, a SwipeRefreshLayout and four text views. inflate builds the tree and
 * passes its root to bind. bind casts the root once as contentLayout and resolves the other twelve
 * views by id in a fixed order. The first view not found ends bind with a NullPointerException
 * naming its resource; otherwise all fourteen references go to the constructor.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import world.letsgo.booster.android.R;
import world.letsgo.booster.android.pages.base.CustomProfileView;

public final class ProfileFeedBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  /**
   * Same object as rootView; bind fills it from the root instead of from a lookup.
   */
  @NonNull
  public final LinearLayout contentLayout;

  @NonNull
  public final ImageView coverImage;

  @NonNull
  public final LinearLayout footerLayout;

  @NonNull
  public final LinearLayout headerLayout;

  @NonNull
  public final RecyclerView recyclerList;

  @NonNull
  public final SwipeRefreshLayout refreshLayout;

  @NonNull
  public final TextView countText;

  @NonNull
  public final CustomProfileView profileView;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final TextView bioText;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView nameText;

  @NonNull
  public final ImageView avatarImage;

  /**
   * Fourteen positional arguments in lookup order, unlike the field order. The four TextViews, two
   * ImageViews and four LinearLayouts share types, so a swapped argument compiles but binds the
   * wrong view.
   */
  public ProfileFeedBinding(@NonNull LinearLayout rootView, @NonNull Toolbar toolbar,
      @NonNull LinearLayout contentLayout, @NonNull CustomProfileView profileView,
      @NonNull ImageView avatarImage, @NonNull ImageView coverImage,
      @NonNull LinearLayout headerLayout, @NonNull LinearLayout footerLayout,
      @NonNull RecyclerView recyclerList, @NonNull SwipeRefreshLayout refreshLayout,
      @NonNull TextView nameText, @NonNull TextView bioText, @NonNull TextView statusText,
      @NonNull TextView countText) {
    this.rootView = rootView;
    this.contentLayout = contentLayout;
    this.coverImage = coverImage;
    this.footerLayout = footerLayout;
    this.headerLayout = headerLayout;
    this.recyclerList = recyclerList;
    this.refreshLayout = refreshLayout;
    this.countText = countText;
    this.profileView = profileView;
    this.statusText = statusText;
    this.bioText = bioText;
    this.toolbar = toolbar;
    this.nameText = nameText;
    this.avatarImage = avatarImage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ProfileFeedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false returns the layout's own root, which bind needs. Attaching to parent
    // happens by hand only when asked, and then parent must be non-null.
    View root = inflater.inflate(R.layout.o, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProfileFeedBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block to report its id.
    int id;
    missingId: {
      // Each id is assigned before its lookup, so a break leaves it pointing at the view that was
      // missing.
      id = R.id.g0;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast comes after the toolbar lookup, so a missing toolbar is reported first. A root
      // that is not a LinearLayout fails here with ClassCastException before the profile view is
      // sought.
      LinearLayout contentLayout = (LinearLayout) rootView;

      id = R.id.E0;
      // The lookup result is assigned to a CustomProfileView. A view with this id but of another
      // type would throw ClassCastException at this assignment rather than the missing-view error.
      CustomProfileView profileView = ViewBindings.findChildViewById(rootView, id);
      if (profileView == null) {
        break missingId;
      }

      id = R.id.H0;
      ImageView avatarImage = ViewBindings.findChildViewById(rootView, id);
      if (avatarImage == null) {
        break missingId;
      }

      id = R.id.K0;
      ImageView coverImage = ViewBindings.findChildViewById(rootView, id);
      if (coverImage == null) {
        break missingId;
      }

      id = R.id.m2;
      LinearLayout headerLayout = ViewBindings.findChildViewById(rootView, id);
      if (headerLayout == null) {
        break missingId;
      }

      id = R.id.n2;
      LinearLayout footerLayout = ViewBindings.findChildViewById(rootView, id);
      if (footerLayout == null) {
        break missingId;
      }

      id = R.id.S2;
      RecyclerView recyclerList = ViewBindings.findChildViewById(rootView, id);
      if (recyclerList == null) {
        break missingId;
      }

      id = R.id.U2;
      SwipeRefreshLayout refreshLayout = ViewBindings.findChildViewById(rootView, id);
      if (refreshLayout == null) {
        break missingId;
      }

      id = R.id.k4;
      TextView nameText = ViewBindings.findChildViewById(rootView, id);
      if (nameText == null) {
        break missingId;
      }

      id = R.id.J4;
      TextView bioText = ViewBindings.findChildViewById(rootView, id);
      if (bioText == null) {
        break missingId;
      }

      id = R.id.K4;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.L4;
      TextView countText = ViewBindings.findChildViewById(rootView, id);
      if (countText == null) {
        break missingId;
      }

      return new ProfileFeedBinding((LinearLayout) rootView, toolbar, contentLayout, profileView,
          avatarImage, coverImage, headerLayout, footerLayout, recyclerList, refreshLayout,
          nameText, bioText, statusText, countText);
    }
    // Reached only through a break. For example, if the recycler list's lookup was the first to
    // fail, the message names that list's resource entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
