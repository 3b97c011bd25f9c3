/*
 * Binds a FrameLayout row made of a checkbox, an icon and two text views. bind checks the four
 * children in order and throws with the resource name of the first one absent. Otherwise it
 * returns a holder whose fields are fixed for its lifetime. SlidingItemBinding nests this binding
 * for its checkable include.
 */
package app.binding;

import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import world.letsgo.booster.android.R;

public final class CheckableItemBinding implements ViewBinding {
  @NonNull
  public final FrameLayout rootView;

  @NonNull
  public final CheckBox checkBox;

  @NonNull
  public final FrameLayout contentLayout;

  @NonNull
  public final ImageView iconView;

  @NonNull
  public final TextView titleView;

  @NonNull
  public final TextView subtitleView;

  /**
   * When built by bind, contentLayout and rootView are the same FrameLayout.
   */
  public CheckableItemBinding(@NonNull FrameLayout rootView, @NonNull CheckBox checkBox,
      @NonNull FrameLayout contentLayout, @NonNull ImageView iconView, @NonNull TextView titleView,
      @NonNull TextView subtitleView) {
    this.rootView = rootView;
    this.checkBox = checkBox;
    this.contentLayout = contentLayout;
    this.iconView = iconView;
    this.titleView = titleView;
    this.subtitleView = subtitleView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CheckableItemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Example: if the checkbox is present but the icon is not, id ends as R.id.N0 and the
      // message names that resource.
      id = R.id.S;
      CheckBox checkBox = ViewBindings.findChildViewById(rootView, id);
      if (checkBox == null) {
        break missingId;
      }

      // Because contentLayout is the cast root rather than a lookup, it can never be missing. A
      // root of another type throws ClassCastException instead.
      FrameLayout contentLayout = (FrameLayout) rootView;

      id = R.id.N0;
      ImageView iconView = ViewBindings.findChildViewById(rootView, id);
      if (iconView == null) {
        break missingId;
      }

      id = R.id.O3;
      TextView titleView = ViewBindings.findChildViewById(rootView, id);
      if (titleView == null) {
        break missingId;
      }

      id = R.id.P3;
      TextView subtitleView = ViewBindings.findChildViewById(rootView, id);
      if (subtitleView == null) {
        break missingId;
      }

      return new CheckableItemBinding((FrameLayout) rootView, checkBox, contentLayout, iconView,
          titleView, subtitleView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
