/*
 * Binds a LinearLayout form with a title, two text fields of different types, two TextInputLayouts
 * and a footer. bind checks six children in a fixed order and takes fieldsLayout from the root
 * itself. It throws a NullPointerException naming the first child not found; otherwise it returns
 * a holder whose references stay fixed.
 */
package app.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import world.letsgo.booster.android.R;

public final class InputFormBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final TextView titleView;

  @NonNull
  public final LinearLayout fieldsLayout;

  /**
   * firstField is an AppCompatEditText, while secondField is a TextInputEditText, a Material
   * subclass of it, so both can be handled as AppCompatEditText.
   */
  @NonNull
  public final AppCompatEditText firstField;

  @NonNull
  public final TextInputEditText secondField;

  @NonNull
  public final TextInputLayout firstLayout;

  @NonNull
  public final TextInputLayout secondLayout;

  @NonNull
  public final TextView footerView;

  public InputFormBinding(@NonNull LinearLayout rootView, @NonNull TextView titleView,
      @NonNull LinearLayout fieldsLayout, @NonNull AppCompatEditText firstField,
      @NonNull TextInputEditText secondField, @NonNull TextInputLayout firstLayout,
      @NonNull TextInputLayout secondLayout, @NonNull TextView footerView) {
    this.rootView = rootView;
    this.titleView = titleView;
    this.fieldsLayout = fieldsLayout;
    this.firstField = firstField;
    this.secondField = secondField;
    this.firstLayout = firstLayout;
    this.secondLayout = secondLayout;
    this.footerView = footerView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static InputFormBinding bind(@NonNull View rootView) {
    // id carries the last looked-up id out of the labeled block, so it must be assigned before
    // every lookup. A view added without updating id would make a failure name the wrong view.
    int id;
    missingId: {
      id = R.id.x;
      TextView titleView = ViewBindings.findChildViewById(rootView, id);
      if (titleView == null) {
        break missingId;
      }

      // fieldsLayout is the root, cast rather than looked up. A root that is not a LinearLayout
      // fails here with ClassCastException once the title is found.
      LinearLayout fieldsLayout = (LinearLayout) rootView;

      id = R.id.u3;
      AppCompatEditText firstField = ViewBindings.findChildViewById(rootView, id);
      if (firstField == null) {
        break missingId;
      }

      id = R.id.v3;
      TextInputEditText secondField = ViewBindings.findChildViewById(rootView, id);
      if (secondField == null) {
        break missingId;
      }

      id = R.id.y3;
      TextInputLayout firstLayout = ViewBindings.findChildViewById(rootView, id);
      if (firstLayout == null) {
        break missingId;
      }

      id = R.id.z3;
      TextInputLayout secondLayout = ViewBindings.findChildViewById(rootView, id);
      if (secondLayout == null) {
        break missingId;
      }

      id = R.id.p4;
      TextView footerView = ViewBindings.findChildViewById(rootView, id);
      if (footerView == null) {
        break missingId;
      }

      return new InputFormBinding((LinearLayout) rootView, titleView, fieldsLayout, firstField,
          secondField, firstLayout, secondLayout, footerView);
    }
    // Only the first missing id is reported, since later lookups never run.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
