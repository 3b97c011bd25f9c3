/*
 * Wraps a single-field input form whose root is a LinearLayout. inflate builds layout K and hands
 * it to bind, which collects a button, an icon, an edit text and a TextInputLayout into final
 * fields. bind throws a NullPointerException naming the first missing id, so a binding returned by
 * bind has no null field.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputLayout;

import world.letsgo.booster.android.R;

public final class InputFormBinding implements ViewBinding {
  public final LinearLayout rootView;

  public final Button submitButton;

  public final ImageView iconImage;

  public final AppCompatEditText inputEditText;

  public final TextInputLayout inputLayout;

  public InputFormBinding(LinearLayout rootView, Button submitButton, ImageView iconImage,
      AppCompatEditText inputEditText, TextInputLayout inputLayout) {
    this.rootView = rootView;
    this.submitButton = submitButton;
    this.iconImage = iconImage;
    this.inputEditText = inputEditText;
    this.inputLayout = inputLayout;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * parent may be null only when attachToParent is false; with true, addView is called on it
   * directly.
   */
  public static InputFormBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Inflating with attachToRoot false returns the new view itself rather than parent, while
    // parent still supplies layout params; attaching is then done by hand.
    View root = inflater.inflate(R.layout.K, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static InputFormBinding bind(View rootView) {
    // Each missing required view breaks out to the error below.
    int id;
    missingId: {
      // Each lookup's type is checked by the cast on assignment, so a view under w that is not a
      // Button throws a ClassCastException instead of breaking out.
      id = R.id.w;
      Button submitButton = ViewBindings.findChildViewById(rootView, id);
      if (submitButton == null) {
        break missingId;
      }

      id = R.id.n0;
      ImageView iconImage = ViewBindings.findChildViewById(rootView, id);
      if (iconImage == null) {
        break missingId;
      }

      id = R.id.e1;
      AppCompatEditText inputEditText = ViewBindings.findChildViewById(rootView, id);
      if (inputEditText == null) {
        break missingId;
      }

      id = R.id.c3;
      TextInputLayout inputLayout = ViewBindings.findChildViewById(rootView, id);
      if (inputLayout == null) {
        break missingId;
      }

      return new InputFormBinding((LinearLayout) rootView, submitButton, iconImage, inputEditText,
          inputLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
