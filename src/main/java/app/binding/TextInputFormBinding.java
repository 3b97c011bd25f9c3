/*
 * Binds a LinearLayout form with one action button, an icon, an edit field and a TextInputLayout.
 * inflate creates R.layout.L and hands the root to bind. bind checks the four children in a fixed
 * order and throws a NullPointerException naming the first absent one. On success it returns a
 * holder whose references never change.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputLayout;

import world.letsgo.booster.android.R;

public final class TextInputFormBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final Button actionButton;

  @NonNull
  public final ImageView iconView;

  @NonNull
  public final AppCompatEditText inputField;

  @NonNull
  public final TextInputLayout inputLayout;

  public TextInputFormBinding(@NonNull LinearLayout rootView, @NonNull Button actionButton,
      @NonNull ImageView iconView, @NonNull AppCompatEditText inputField,
      @NonNull TextInputLayout inputLayout) {
    this.rootView = rootView;
    this.actionButton = actionButton;
    this.iconView = iconView;
    this.inputField = inputField;
    this.inputLayout = inputLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TextInputFormBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params, but attaching waits for the check below, so the root is
    // added at most once.
    View root = inflater.inflate(R.layout.L, parent, false);
    // attachToParent true with a null parent fails in addView, so callers passing null must pass
    // false.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TextInputFormBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // id is set before each search so that after a break it names the failed lookup; for
      // example, a missing edit field leaves R.id.E1.
      id = R.id.K;
      Button actionButton = ViewBindings.findChildViewById(rootView, id);
      if (actionButton == null) {
        break missingId;
      }

      id = R.id.I0;
      ImageView iconView = ViewBindings.findChildViewById(rootView, id);
      if (iconView == null) {
        break missingId;
      }

      id = R.id.E1;
      AppCompatEditText inputField = ViewBindings.findChildViewById(rootView, id);
      if (inputField == null) {
        break missingId;
      }

      id = R.id.C3;
      TextInputLayout inputLayout = ViewBindings.findChildViewById(rootView, id);
      if (inputLayout == null) {
        break missingId;
      }

      // The LinearLayout cast comes last and fails with ClassCastException for any other root
      // type.
      return new TextInputFormBinding((LinearLayout) rootView, actionButton, iconView, inputField,
          inputLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
