/*
 * Holds the views of a form layout whose root is a FrameLayout: a button, two AppCompatEditText
 * fields, two TextInputLayout containers and two text views. bind looks them up by resource ID in
 * a fixed order and stops at the first one missing. There is no inflate method, so the caller
 * provides the already inflated root.
 */
package app.ui.binding;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;

import com.google.android.material.textfield.TextInputLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import world.letsgo.booster.android.R;

public final class RegisterFormBinding implements ViewBinding {
  @NonNull
  public final FrameLayout rootView;

  @NonNull
  public final Button button;

  /**
   * Points at the root itself rather than a child, so it is the same object as rootView.
   */
  @NonNull
  public final FrameLayout frameLayout;

  @NonNull
  public final AppCompatEditText firstEditText;

  @NonNull
  public final AppCompatEditText secondEditText;

  @NonNull
  public final TextInputLayout firstInputLayout;

  @NonNull
  public final TextInputLayout secondInputLayout;

  @NonNull
  public final TextView firstTextView;

  @NonNull
  public final TextView secondTextView;

  public RegisterFormBinding(@NonNull FrameLayout rootView, @NonNull Button button,
      @NonNull FrameLayout frameLayout, @NonNull AppCompatEditText firstEditText,
      @NonNull AppCompatEditText secondEditText, @NonNull TextInputLayout firstInputLayout,
      @NonNull TextInputLayout secondInputLayout, @NonNull TextView firstTextView,
      @NonNull TextView secondTextView) {
    this.rootView = rootView;
    this.button = button;
    this.frameLayout = frameLayout;
    this.firstEditText = firstEditText;
    this.secondEditText = secondEditText;
    this.firstInputLayout = firstInputLayout;
    this.secondInputLayout = secondInputLayout;
    this.firstTextView = firstTextView;
    this.secondTextView = secondTextView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Lookups run in this order: button, edit texts, input layouts, text views. The first null
   * breaks out of the labeled block with id set to that lookup's ID, and the method throws
   * NullPointerException naming it. A found view of another type raises ClassCastException from
   * its cast instead.
   */
  @NonNull
  public static RegisterFormBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.o;
      Button button = (Button) ViewBindings.findChildViewById(rootView, id);
      if (button == null) {
        break missingId;
      }

      // The root is cast before the remaining lookups, so a root that is not a FrameLayout throws
      // ClassCastException here, ahead of any later missing-view error.
      FrameLayout frameLayout = (FrameLayout) rootView;

      id = R.id.W2;
      AppCompatEditText firstEditText = (AppCompatEditText) ViewBindings.findChildViewById(rootView, id);
      if (firstEditText == null) {
        break missingId;
      }

      id = R.id.X2;
      AppCompatEditText secondEditText = (AppCompatEditText) ViewBindings.findChildViewById(rootView, id);
      if (secondEditText == null) {
        break missingId;
      }

      id = R.id.a3;
      TextInputLayout firstInputLayout = (TextInputLayout) ViewBindings.findChildViewById(rootView, id);
      if (firstInputLayout == null) {
        break missingId;
      }

      id = R.id.b3;
      TextInputLayout secondInputLayout = (TextInputLayout) ViewBindings.findChildViewById(rootView, id);
      if (secondInputLayout == null) {
        break missingId;
      }

      id = R.id.y3;
      TextView firstTextView = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (firstTextView == null) {
        break missingId;
      }

      id = R.id.N3;
      TextView secondTextView = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (secondTextView == null) {
        break missingId;
      }

      return new RegisterFormBinding((FrameLayout) rootView, button, frameLayout, firstEditText,
          secondEditText, firstInputLayout, secondInputLayout, firstTextView, secondTextView);
    }
    // For example, if both edit texts were found but R.id.a3 was not, id still equals R.id.a3 and
    // getResourceName turns it into a readable resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
