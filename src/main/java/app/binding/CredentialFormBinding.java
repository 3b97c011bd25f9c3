/*
 * Binds a FrameLayout form with a title, two edit fields, two TextInputLayouts, a help line and a
 * footer. bind looks up seven children in a fixed order and takes the form layout from the root
 * itself. It fails on the first missing child with a NullPointerException carrying that child's
 * resource name. The holder keeps the edit fields and the input layouts as separate fields, so
 * callers reach each one directly.
 */
package app.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputLayout;

import world.letsgo.booster.android.R;

public final class CredentialFormBinding implements ViewBinding {
  @NonNull
  public final FrameLayout rootView;

  @NonNull
  public final TextView titleView;

  @NonNull
  public final FrameLayout formLayout;

  @NonNull
  public final AppCompatEditText emailField;

  @NonNull
  public final AppCompatEditText passwordField;

  @NonNull
  public final TextInputLayout emailLayout;

  @NonNull
  public final TextInputLayout passwordLayout;

  @NonNull
  public final TextView helpView;

  @NonNull
  public final TextView footerView;

  /**
   * The nine arguments are stored as given. bind passes the same object for rootView and
   * formLayout.
   */
  public CredentialFormBinding(@NonNull FrameLayout rootView, @NonNull TextView titleView,
      @NonNull FrameLayout formLayout, @NonNull AppCompatEditText emailField,
      @NonNull AppCompatEditText passwordField, @NonNull TextInputLayout emailLayout,
      @NonNull TextInputLayout passwordLayout, @NonNull TextView helpView,
      @NonNull TextView footerView) {
    this.rootView = rootView;
    this.titleView = titleView;
    this.formLayout = formLayout;
    this.emailField = emailField;
    this.passwordField = passwordField;
    this.emailLayout = emailLayout;
    this.passwordLayout = passwordLayout;
    this.helpView = helpView;
    this.footerView = footerView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CredentialFormBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Each step sets id before searching, so a break leaves the id of the failed lookup; for
      // example, a missing password layout leaves R.id.B3 for the message.
      id = R.id.D;
      TextView titleView = ViewBindings.findChildViewById(rootView, id);
      if (titleView == null) {
        break missingId;
      }

      // formLayout is the cast root, so it adds no lookup that could fail.
      FrameLayout formLayout = (FrameLayout) rootView;

      id = R.id.w3;
      AppCompatEditText emailField = ViewBindings.findChildViewById(rootView, id);
      if (emailField == null) {
        break missingId;
      }

      id = R.id.x3;
      AppCompatEditText passwordField = ViewBindings.findChildViewById(rootView, id);
      if (passwordField == null) {
        break missingId;
      }

      id = R.id.A3;
      // The TextInputLayout fields are found by their own ids, separately from the edit fields;
      // neither is derived from the other here.
      TextInputLayout emailLayout = ViewBindings.findChildViewById(rootView, id);
      if (emailLayout == null) {
        break missingId;
      }

      id = R.id.B3;
      TextInputLayout passwordLayout = ViewBindings.findChildViewById(rootView, id);
      if (passwordLayout == null) {
        break missingId;
      }

      id = R.id.d4;
      TextView helpView = ViewBindings.findChildViewById(rootView, id);
      if (helpView == null) {
        break missingId;
      }

      id = R.id.q4;
      TextView footerView = ViewBindings.findChildViewById(rootView, id);
      if (footerView == null) {
        break missingId;
      }

      return new CredentialFormBinding((FrameLayout) rootView, titleView, formLayout, emailField,
          passwordField, emailLayout, passwordLayout, helpView, footerView);
    }
    // getResourceName resolves the failing id to its full resource name; this happens only on the
    // failure path.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
