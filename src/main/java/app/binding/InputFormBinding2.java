/*
 * Binds a FrameLayout root holding a button, an AppCompatEditText, a TextInputLayout, an icon and
 * a label. inflate builds the tree, and bind resolves those five children in order, stopping with
 * a NullPointerException that names the first id not found. Only after every lookup succeeds is
 * the root reused as container, so container and rootView are the same view.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputLayout;

import world.letsgo.booster.android.R;

public final class InputFormBinding2 implements ViewBinding {
  @NonNull
  public final FrameLayout rootView;

  @NonNull
  public final FrameLayout container;

  @NonNull
  public final AppCompatEditText inputField;

  @NonNull
  public final TextInputLayout inputLayout;

  @NonNull
  public final TextView labelText;

  @NonNull
  public final ImageView iconImage;

  @NonNull
  public final Button submitButton;

  /**
   * Arguments follow bind's lookup order, not the field order. container comes last and receives
   * the root.
   */
  public InputFormBinding2(@NonNull FrameLayout rootView, @NonNull Button submitButton,
      @NonNull AppCompatEditText inputField, @NonNull TextInputLayout inputLayout,
      @NonNull ImageView iconImage, @NonNull TextView labelText, @NonNull FrameLayout container) {
    this.rootView = rootView;
    this.container = container;
    this.inputField = inputField;
    this.inputLayout = inputLayout;
    this.labelText = labelText;
    this.iconImage = iconImage;
    this.submitButton = submitButton;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static InputFormBinding2 inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false returns the layout root itself for bind. If attachToParent
    // is true, it is added to parent below, which requires a non-null parent.
    View root = inflater.inflate(R.layout.v, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InputFormBinding2 bind(@NonNull View rootView) {
    // A missing view breaks out of the block to report its id.
    int id;
    missingId: {
      // id is set before each lookup, so a break leaves the failing view's id for the message. If
      // the button and the label are both missing, only the button's id is reported, because it is
      // looked up first.
      id = R.id.L;
      Button submitButton = ViewBindings.findChildViewById(rootView, id);
      if (submitButton == null) {
        break missingId;
      }

      id = R.id.q0;
      AppCompatEditText inputField = ViewBindings.findChildViewById(rootView, id);
      if (inputField == null) {
        break missingId;
      }

      id = R.id.D0;
      TextInputLayout inputLayout = ViewBindings.findChildViewById(rootView, id);
      if (inputLayout == null) {
        break missingId;
      }

      id = R.id.M0;
      ImageView iconImage = ViewBindings.findChildViewById(rootView, id);
      if (iconImage == null) {
        break missingId;
      }

      id = R.id.F1;
      TextView labelText = ViewBindings.findChildViewById(rootView, id);
      if (labelText == null) {
        break missingId;
      }

      // The root cast comes after every lookup, so missing children are reported before a wrong
      // root type can raise ClassCastException.
      FrameLayout container = (FrameLayout) rootView;

      return new InputFormBinding2((FrameLayout) rootView, submitButton, inputField, inputLayout,
          iconImage, labelText, container);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
