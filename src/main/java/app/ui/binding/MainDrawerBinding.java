/*
 * Binds a layout whose root is a FrameLayout, collecting plain views such as a toolbar, a
 * DrawerLayout and several linear layouts, plus five nested bindings for included sub-layouts.
 * bind walks the required IDs in a fixed order; for an include it first finds the container view,
 * then delegates to that layout's own bind, so a missing view inside the include fails there.
 * inflate creates the tree from its layout resource and then calls bind. The constructor only
 * stores what bind found.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.drawerlayout.widget.DrawerLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import world.letsgo.booster.android.R;

public final class MainDrawerBinding implements ViewBinding {
  @NonNull
  public final FrameLayout rootView;

  /**
   * Built by HomeMenuBinding.bind on the included view found under R.id.M0, so the menu's own
   * views are reached through this object.
   */
  @NonNull
  public final HomeMenuBinding homeMenu;

  @NonNull
  public final MainScreenBinding2 mainScreen;

  @NonNull
  public final ImageCardBinding imageCard;

  @NonNull
  public final ImageItemBinding imageItem;

  @NonNull
  public final LinearLayout secondLinearLayout;

  @NonNull
  public final LinearLayout thirdLinearLayout;

  @NonNull
  public final LinearLayout fourthLinearLayout;

  @NonNull
  public final LinearLayout fifthLinearLayout;

  @NonNull
  public final RelativeLayout relativeLayout;

  @NonNull
  public final TextView secondTextView;

  @NonNull
  public final CardView cardView;

  /**
   * Built from the include found under R.id.G, the first ID that bind checks.
   */
  @NonNull
  public final TextCardBinding textCard;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final TextView textView;

  @NonNull
  public final LinearLayout linearLayout;

  @NonNull
  public final FrameLayout frameLayout;

  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final ImageView secondImageView;

  /**
   * Parameters come in a different order from the field declarations: the text card binding
   * second, then the plain views, then the other nested bindings. Several neighbouring parameters
   * share a type, such as the four LinearLayouts, so a swapped argument compiles without error and
   * only shows up at run time.
   */
  public MainDrawerBinding(@NonNull FrameLayout rootView, @NonNull TextCardBinding textCard,
      @NonNull ImageView imageView, @NonNull TextView textView, @NonNull LinearLayout linearLayout,
      @NonNull FrameLayout frameLayout, @NonNull DrawerLayout drawerLayout, @NonNull Toolbar toolbar,
      @NonNull ImageView secondImageView, @NonNull HomeMenuBinding homeMenu,
      @NonNull MainScreenBinding2 mainScreen, @NonNull ImageCardBinding imageCard,
      @NonNull ImageItemBinding imageItem, @NonNull LinearLayout secondLinearLayout,
      @NonNull LinearLayout thirdLinearLayout, @NonNull LinearLayout fourthLinearLayout,
      @NonNull LinearLayout fifthLinearLayout, @NonNull RelativeLayout relativeLayout,
      @NonNull TextView secondTextView, @NonNull CardView cardView) {
    this.rootView = rootView;
    this.textCard = textCard;
    this.imageView = imageView;
    this.textView = textView;
    this.linearLayout = linearLayout;
    this.frameLayout = frameLayout;
    this.drawerLayout = drawerLayout;
    this.toolbar = toolbar;
    this.secondImageView = secondImageView;
    this.homeMenu = homeMenu;
    this.mainScreen = mainScreen;
    this.imageCard = imageCard;
    this.imageItem = imageItem;
    this.secondLinearLayout = secondLinearLayout;
    this.thirdLinearLayout = thirdLinearLayout;
    this.fourthLinearLayout = fourthLinearLayout;
    this.fifthLinearLayout = fifthLinearLayout;
    this.relativeLayout = relativeLayout;
    this.secondTextView = secondTextView;
    this.cardView = cardView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Never returns a partial binding. Failure comes from three places: a NullPointerException here
   * when a top-level ID is not found, whatever a nested bind throws when an include is found but
   * its contents do not match, or ClassCastException when a found view has another type.
   */
  @NonNull
  public static MainDrawerBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.G;
      // Includes are fetched as plain View because their root type is the nested binding's
      // concern; the null check comes before the nested bind so that a missing include is reported
      // under this layout's ID.
      View textCardView = ViewBindings.findChildViewById(rootView, id);
      if (textCardView == null) {
        break missingId;
      }
      // An exception from the nested bind propagates straight out of this method, so later IDs
      // such as R.id.I are never checked in that case.
      TextCardBinding textCardBinding = TextCardBinding.bind(textCardView);

      id = R.id.I;
      ImageView imageView = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.M;
      TextView textView = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      id = R.id.X;
      LinearLayout linearLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (linearLayout == null) {
        break missingId;
      }

      id = R.id.b0;
      FrameLayout frameLayout = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (frameLayout == null) {
        break missingId;
      }

      id = R.id.h0;
      DrawerLayout drawerLayout = (DrawerLayout) ViewBindings.findChildViewById(rootView, id);
      if (drawerLayout == null) {
        break missingId;
      }

      id = R.id.i0;
      Toolbar toolbar = (Toolbar) ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.E0;
      ImageView secondImageView = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (secondImageView == null) {
        break missingId;
      }

      id = R.id.M0;
      View homeMenuView = ViewBindings.findChildViewById(rootView, id);
      if (homeMenuView == null) {
        break missingId;
      }
      // HomeMenuBinding.bind casts this view to RelativeLayout, so the included menu's root must
      // be of that type.
      HomeMenuBinding homeMenu = HomeMenuBinding.bind(homeMenuView);

      id = R.id.O0;
      View mainScreenView = ViewBindings.findChildViewById(rootView, id);
      if (mainScreenView == null) {
        break missingId;
      }
      MainScreenBinding2 mainScreen = MainScreenBinding2.bind(mainScreenView);

      id = R.id.V0;
      View imageCardView = ViewBindings.findChildViewById(rootView, id);
      if (imageCardView == null) {
        break missingId;
      }
      ImageCardBinding imageCard = ImageCardBinding.bind(imageCardView);

      id = R.id.W0;
      View imageItemView = ViewBindings.findChildViewById(rootView, id);
      if (imageItemView == null) {
        break missingId;
      }
      ImageItemBinding imageItem = ImageItemBinding.bind(imageItemView);

      id = R.id.r1;
      LinearLayout secondLinearLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (secondLinearLayout == null) {
        break missingId;
      }

      id = R.id.F1;
      LinearLayout thirdLinearLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (thirdLinearLayout == null) {
        break missingId;
      }

      id = R.id.G1;
      LinearLayout fourthLinearLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (fourthLinearLayout == null) {
        break missingId;
      }

      id = R.id.I1;
      LinearLayout fifthLinearLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (fifthLinearLayout == null) {
        break missingId;
      }

      id = R.id.u2;
      RelativeLayout relativeLayout = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (relativeLayout == null) {
        break missingId;
      }

      id = R.id.P3;
      TextView secondTextView = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (secondTextView == null) {
        break missingId;
      }

      id = R.id.n4;
      CardView cardView = (CardView) ViewBindings.findChildViewById(rootView, id);
      if (cardView == null) {
        break missingId;
      }

      // rootView is cast to FrameLayout only here, after every lookup succeeded, so a root of
      // another type fails only once all children are present.
      return new MainDrawerBinding((FrameLayout) rootView, textCardBinding, imageView, textView,
          linearLayout, frameLayout, drawerLayout, toolbar, secondImageView, homeMenu, mainScreen,
          imageCard, imageItem, secondLinearLayout, thirdLinearLayout, fourthLinearLayout,
          fifthLinearLayout, relativeLayout, secondTextView, cardView);
    }
    // Reached only through a break. For example, if everything up to the toolbar resolves but
    // R.id.E0 is absent, id still equals R.id.E0 and the message names that resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  /**
   * Same pattern as ListItemBinding.inflate: parent only supplies layout params during inflation,
   * attaching is a separate addView, and bind runs on the new root either way.
   */
  @NonNull
  public static MainDrawerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.w, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
