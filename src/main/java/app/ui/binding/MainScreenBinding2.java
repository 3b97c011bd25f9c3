/*
 * Binds a large screen rooted at a FrameLayout. bind looks up twenty-nine child views (text views,
 * image views, buttons and linear layouts) one after another and passes them all to the
 * constructor, which stores each in a final field. The lookup order is fixed and matters for the
 * error: the first id that yields null ends the search, and its resource name goes into a
 * NullPointerException. There is no inflate method, so callers supply an inflated view whose root
 * is a FrameLayout.
 */
package app.ui.binding;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import world.letsgo.booster.android.R;

public final class MainScreenBinding2 implements ViewBinding {
  /**
   * The root passed to bind, kept as its FrameLayout type so callers of getRoot need no cast.
   */
  public final FrameLayout rootView;

  public final TextView titleText;

  public final ImageView avatarImage;

  public final LinearLayout headerLayout;

  public final LinearLayout bodyLayout;

  public final LinearLayout footerLayout;

  public final Button primaryButton;

  public final Button secondaryButton;

  public final LinearLayout actionsLayout;

  public final ImageView logoImage;

  public final ImageView badgeImage;

  public final LinearLayout cardOneLayout;

  public final LinearLayout cardTwoLayout;

  public final LinearLayout cardThreeLayout;

  public final ImageView bannerImage;

  public final TextView nameText;

  public final TextView emailText;

  public final TextView phoneText;

  public final LinearLayout addressLayout;

  public final TextView addressText;

  public final LinearLayout notesLayout;

  public final TextView priceText;

  public final TextView statusText;

  public final TextView dateText;

  public final TextView timeText;

  public final LinearLayout detailsLayout;

  public final TextView detailsText;

  public final LinearLayout summaryLayout;

  public final TextView summaryText;

  public final TextView totalText;

  /**
   * Stores each argument as given without a null check; only bind ensures the fields are non-null,
   * so code calling this directly must supply every view itself.
   */
  public MainScreenBinding2(FrameLayout rootView, TextView titleText, ImageView avatarImage,
      LinearLayout headerLayout, LinearLayout bodyLayout, LinearLayout footerLayout,
      Button primaryButton, Button secondaryButton, LinearLayout actionsLayout, ImageView logoImage,
      ImageView badgeImage, LinearLayout cardOneLayout, LinearLayout cardTwoLayout,
      LinearLayout cardThreeLayout, ImageView bannerImage, TextView nameText, TextView emailText,
      TextView phoneText, LinearLayout addressLayout, TextView addressText,
      LinearLayout notesLayout, TextView priceText, TextView statusText, TextView dateText,
      TextView timeText, LinearLayout detailsLayout, TextView detailsText,
      LinearLayout summaryLayout, TextView summaryText, TextView totalText) {
    this.rootView = rootView;
    this.titleText = titleText;
    this.avatarImage = avatarImage;
    this.headerLayout = headerLayout;
    this.bodyLayout = bodyLayout;
    this.footerLayout = footerLayout;
    this.primaryButton = primaryButton;
    this.secondaryButton = secondaryButton;
    this.actionsLayout = actionsLayout;
    this.logoImage = logoImage;
    this.badgeImage = badgeImage;
    this.cardOneLayout = cardOneLayout;
    this.cardTwoLayout = cardTwoLayout;
    this.cardThreeLayout = cardThreeLayout;
    this.bannerImage = bannerImage;
    this.nameText = nameText;
    this.emailText = emailText;
    this.phoneText = phoneText;
    this.addressLayout = addressLayout;
    this.addressText = addressText;
    this.notesLayout = notesLayout;
    this.priceText = priceText;
    this.statusText = statusText;
    this.dateText = dateText;
    this.timeText = timeText;
    this.detailsLayout = detailsLayout;
    this.detailsText = detailsText;
    this.summaryLayout = summaryLayout;
    this.summaryText = summaryText;
    this.totalText = totalText;
  }

  @Override
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Each findChildViewById walks the root's children and searches their subtrees, so twenty-nine
   * lookups mean twenty-nine separate tree searches. The root itself is never matched, and if it
   * is not a ViewGroup the first lookup returns null and the error names b.
   */
  public static MainScreenBinding2 bind(View rootView) {
    // Each missing required view breaks out to the error below.
    int id;
    missingId: {
      id = R.id.b;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.e;
      // The assignment casts the found view to ImageView; a view with id e of another type throws
      // a ClassCastException instead of the missing-view error.
      ImageView avatarImage = ViewBindings.findChildViewById(rootView, id);
      if (avatarImage == null) {
        break missingId;
      }

      id = R.id.F;
      LinearLayout headerLayout = ViewBindings.findChildViewById(rootView, id);
      if (headerLayout == null) {
        break missingId;
      }

      id = R.id.H;
      LinearLayout bodyLayout = ViewBindings.findChildViewById(rootView, id);
      if (bodyLayout == null) {
        break missingId;
      }

      id = R.id.N;
      LinearLayout footerLayout = ViewBindings.findChildViewById(rootView, id);
      if (footerLayout == null) {
        break missingId;
      }

      // The two buttons come from separate ids, V and W. If an id occurs more than once in the
      // tree, the match in the earliest child subtree wins.
      id = R.id.V;
      Button primaryButton = ViewBindings.findChildViewById(rootView, id);
      if (primaryButton == null) {
        break missingId;
      }

      id = R.id.W;
      Button secondaryButton = ViewBindings.findChildViewById(rootView, id);
      if (secondaryButton == null) {
        break missingId;
      }

      id = R.id.d0;
      LinearLayout actionsLayout = ViewBindings.findChildViewById(rootView, id);
      if (actionsLayout == null) {
        break missingId;
      }

      id = R.id.B0;
      ImageView logoImage = ViewBindings.findChildViewById(rootView, id);
      if (logoImage == null) {
        break missingId;
      }

      id = R.id.t1;
      ImageView badgeImage = ViewBindings.findChildViewById(rootView, id);
      if (badgeImage == null) {
        break missingId;
      }

      // The three card layouts are checked in the order B1, J1, M1. For example, with J1 absent
      // the message ends in "id/J1" and M1 is never looked up.
      id = R.id.B1;
      LinearLayout cardOneLayout = ViewBindings.findChildViewById(rootView, id);
      if (cardOneLayout == null) {
        break missingId;
      }

      id = R.id.J1;
      LinearLayout cardTwoLayout = ViewBindings.findChildViewById(rootView, id);
      if (cardTwoLayout == null) {
        break missingId;
      }

      id = R.id.M1;
      LinearLayout cardThreeLayout = ViewBindings.findChildViewById(rootView, id);
      if (cardThreeLayout == null) {
        break missingId;
      }

      id = R.id.P1;
      ImageView bannerImage = ViewBindings.findChildViewById(rootView, id);
      if (bannerImage == null) {
        break missingId;
      }

      id = R.id.Q1;
      TextView nameText = ViewBindings.findChildViewById(rootView, id);
      if (nameText == null) {
        break missingId;
      }

      id = R.id.R1;
      TextView emailText = ViewBindings.findChildViewById(rootView, id);
      if (emailText == null) {
        break missingId;
      }

      id = R.id.S1;
      TextView phoneText = ViewBindings.findChildViewById(rootView, id);
      if (phoneText == null) {
        break missingId;
      }

      // The address, notes, price, status, date and time views follow. A failure at any point
      // leaves all later ids unchecked, so adding one missing view to the layout can expose the
      // next.
      id = R.id.k2;
      LinearLayout addressLayout = ViewBindings.findChildViewById(rootView, id);
      if (addressLayout == null) {
        break missingId;
      }

      id = R.id.s2;
      TextView addressText = ViewBindings.findChildViewById(rootView, id);
      if (addressText == null) {
        break missingId;
      }

      id = R.id.w2;
      LinearLayout notesLayout = ViewBindings.findChildViewById(rootView, id);
      if (notesLayout == null) {
        break missingId;
      }

      id = R.id.o3;
      TextView priceText = ViewBindings.findChildViewById(rootView, id);
      if (priceText == null) {
        break missingId;
      }

      id = R.id.t3;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.E3;
      TextView dateText = ViewBindings.findChildViewById(rootView, id);
      if (dateText == null) {
        break missingId;
      }

      id = R.id.b4;
      TextView timeText = ViewBindings.findChildViewById(rootView, id);
      if (timeText == null) {
        break missingId;
      }

      // detailsLayout and detailsText, like summaryLayout and summaryText, are separate lookups;
      // neither is searched inside the other, because every lookup starts from rootView.
      id = R.id.h4;
      LinearLayout detailsLayout = ViewBindings.findChildViewById(rootView, id);
      if (detailsLayout == null) {
        break missingId;
      }

      id = R.id.j4;
      TextView detailsText = ViewBindings.findChildViewById(rootView, id);
      if (detailsText == null) {
        break missingId;
      }

      id = R.id.k4;
      LinearLayout summaryLayout = ViewBindings.findChildViewById(rootView, id);
      if (summaryLayout == null) {
        break missingId;
      }

      id = R.id.l4;
      TextView summaryText = ViewBindings.findChildViewById(rootView, id);
      if (summaryText == null) {
        break missingId;
      }

      id = R.id.m4;
      TextView totalText = ViewBindings.findChildViewById(rootView, id);
      if (totalText == null) {
        break missingId;
      }

      // Reached only when all twenty-nine lookups succeed. The FrameLayout cast happens here,
      // after every lookup, so a root of another type with all views present fails with a
      // ClassCastException rather than the missing-view error.
      return new MainScreenBinding2((FrameLayout) rootView, titleText, avatarImage, headerLayout,
          bodyLayout, footerLayout, primaryButton, secondaryButton, actionsLayout, logoImage,
          badgeImage, cardOneLayout, cardTwoLayout, cardThreeLayout, bannerImage, nameText,
          emailText, phoneText, addressLayout, addressText, notesLayout, priceText, statusText,
          dateText, timeText, detailsLayout, detailsText, summaryLayout, summaryText, totalText);
    }
    // getResourceName turns the numeric id into a "package:id/entry" string, so the message
    // carries the view's layout id; for example, it ends in "id/m4" when only totalText is
    // missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
