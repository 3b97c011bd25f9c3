/*
 * Binds a login form rooted at a LinearLayout. bind gathers a login button, two edit texts, two
 * TextInputLayouts and a message TextView, and stores the root a second time as formContainer.
 * Lookups stop at the first absent id and throw a NullPointerException naming it, so a binding
 * from bind holds no null field.
 */
package app.ui.binding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputLayout;

import world.letsgo.booster.android.R;

public final class LoginFormBinding implements ViewBinding {
  public final LinearLayout rootView;

  public final Button loginButton;

  /**
   * Same object as rootView; bind assigns it from a cast of the root, not from a lookup.
   */
  public final LinearLayout formContainer;

  public final AppCompatEditText usernameEdit;

  public final AppCompatEditText passwordEdit;

  public final TextInputLayout usernameLayout;

  public final TextInputLayout passwordLayout;

  public final TextView messageText;

  public LoginFormBinding(LinearLayout rootView, Button loginButton, LinearLayout formContainer,
      AppCompatEditText usernameEdit, AppCompatEditText passwordEdit,
      TextInputLayout usernameLayout, TextInputLayout passwordLayout, TextView messageText) {
    this.rootView = rootView;
    this.loginButton = loginButton;
    this.formContainer = formContainer;
    this.usernameEdit = usernameEdit;
    this.passwordEdit = passwordEdit;
    this.usernameLayout = usernameLayout;
    this.passwordLayout = passwordLayout;
    this.messageText = messageText;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static LoginFormBinding bind(View rootView) {
    // Each missing required view breaks out to the error below.
    int id;
    missingId: {
      id = R.id.k;
      Button loginButton = ViewBindings.findChildViewById(rootView, id);
      if (loginButton == null) {
        break missingId;
      }

      // The root is taken directly because findChildViewById searches only the root's descendants
      // and never returns the root itself. A root that is not a LinearLayout throws a
      // ClassCastException here, after only k has been looked up.
      LinearLayout formContainer = (LinearLayout) rootView;

      id = R.id.U2;
      // The edit texts are looked up before the layouts, so if both U2 and Y2 are missing the
      // error names U2.
      AppCompatEditText usernameEdit = ViewBindings.findChildViewById(rootView, id);
      if (usernameEdit == null) {
        break missingId;
      }

      id = R.id.V2;
      AppCompatEditText passwordEdit = ViewBindings.findChildViewById(rootView, id);
      if (passwordEdit == null) {
        break missingId;
      }

      id = R.id.Y2;
      TextInputLayout usernameLayout = ViewBindings.findChildViewById(rootView, id);
      if (usernameLayout == null) {
        break missingId;
      }

      id = R.id.Z2;
      TextInputLayout passwordLayout = ViewBindings.findChildViewById(rootView, id);
      if (passwordLayout == null) {
        break missingId;
      }

      id = R.id.M3;
      TextView messageText = ViewBindings.findChildViewById(rootView, id);
      if (messageText == null) {
        break missingId;
      }

      return new LoginFormBinding((LinearLayout) rootView, loginButton, formContainer, usernameEdit,
          passwordEdit, usernameLayout, passwordLayout, messageText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
