/*
 * Binds a ScrollView screen holding fifteen buttons, two edit texts and three labels. inflate
 * builds R.layout.g, attaches it if asked, and calls bind. bind looks up all twenty children one
 * after another and stops at the first missing one, throwing a NullPointerException that names it.
 * The ordinals in field names follow neither lookup order nor field order: eighthButton is found
 * first and firstButton seventh. Every reference is fixed once bind returns.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import world.letsgo.booster.android.R;

public final class ScrollFormBinding implements ViewBinding {
  @NonNull
  public final ScrollView rootView;

  @NonNull
  public final Button eighthButton;

  @NonNull
  public final Button eleventhButton;

  @NonNull
  public final Button fifteenthButton;

  @NonNull
  public final Button fifthButton;

  @NonNull
  public final Button tenthButton;

  @NonNull
  public final Button thirdButton;

  @NonNull
  public final Button firstButton;

  @NonNull
  public final Button fourteenthButton;

  @NonNull
  public final Button fourthButton;

  @NonNull
  public final Button ninthButton;

  @NonNull
  public final Button seventhButton;

  @NonNull
  public final Button sixthButton;

  @NonNull
  public final Button thirteenthButton;

  @NonNull
  public final Button twelfthButton;

  @NonNull
  public final Button secondButton;

  @NonNull
  public final EditText firstEdit;

  @NonNull
  public final EditText secondEdit;

  @NonNull
  public final TextView firstLabel;

  @NonNull
  public final TextView secondLabel;

  @NonNull
  public final TextView thirdLabel;

  /**
   * The twenty-one parameters are positional and share a type within each group, so swapping two
   * Button arguments still compiles. bind passes them in the order the fields are declared.
   */
  public ScrollFormBinding(@NonNull ScrollView rootView, @NonNull Button eighthButton,
      @NonNull Button eleventhButton, @NonNull Button fifteenthButton, @NonNull Button fifthButton,
      @NonNull Button tenthButton, @NonNull Button thirdButton, @NonNull Button firstButton,
      @NonNull Button fourteenthButton, @NonNull Button fourthButton, @NonNull Button ninthButton,
      @NonNull Button seventhButton, @NonNull Button sixthButton, @NonNull Button thirteenthButton,
      @NonNull Button twelfthButton, @NonNull Button secondButton, @NonNull EditText firstEdit,
      @NonNull EditText secondEdit, @NonNull TextView firstLabel, @NonNull TextView secondLabel,
      @NonNull TextView thirdLabel) {
    this.rootView = rootView;
    this.eighthButton = eighthButton;
    this.eleventhButton = eleventhButton;
    this.fifteenthButton = fifteenthButton;
    this.fifthButton = fifthButton;
    this.tenthButton = tenthButton;
    this.thirdButton = thirdButton;
    this.firstButton = firstButton;
    this.fourteenthButton = fourteenthButton;
    this.fourthButton = fourthButton;
    this.ninthButton = ninthButton;
    this.seventhButton = seventhButton;
    this.sixthButton = sixthButton;
    this.thirteenthButton = thirteenthButton;
    this.twelfthButton = twelfthButton;
    this.secondButton = secondButton;
    this.firstEdit = firstEdit;
    this.secondEdit = secondEdit;
    this.firstLabel = firstLabel;
    this.secondLabel = secondLabel;
    this.thirdLabel = thirdLabel;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Overload with no parent: the root gets no layout params from a parent and is never attached.
   */
  @NonNull
  public static ScrollFormBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ScrollFormBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching. The step below attaches only on request and
    // then needs a non-null parent.
    View root = inflater.inflate(R.layout.g, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScrollFormBinding bind(@NonNull View rootView) {
    // id is reassigned before each of the twenty lookups, so whichever lookup breaks leaves its
    // own id here for the message.
    int id;
    missingId: {
      // Example: if R.id.a and R.id.k resolve but R.id.l does not, the checks break with id equal
      // to R.id.l. fifteenthButton is reported and no later view is searched.
      id = R.id.a;
      Button eighthButton = ViewBindings.findChildViewById(rootView, id);
      if (eighthButton == null) {
        break missingId;
      }

      id = R.id.k;
      Button eleventhButton = ViewBindings.findChildViewById(rootView, id);
      if (eleventhButton == null) {
        break missingId;
      }

      id = R.id.l;
      Button fifteenthButton = ViewBindings.findChildViewById(rootView, id);
      if (fifteenthButton == null) {
        break missingId;
      }

      id = R.id.m;
      Button fifthButton = ViewBindings.findChildViewById(rootView, id);
      if (fifthButton == null) {
        break missingId;
      }

      id = R.id.n;
      Button tenthButton = ViewBindings.findChildViewById(rootView, id);
      if (tenthButton == null) {
        break missingId;
      }

      id = R.id.o;
      Button thirdButton = ViewBindings.findChildViewById(rootView, id);
      if (thirdButton == null) {
        break missingId;
      }

      id = R.id.p;
      Button firstButton = ViewBindings.findChildViewById(rootView, id);
      if (firstButton == null) {
        break missingId;
      }

      id = R.id.t;
      Button fourteenthButton = ViewBindings.findChildViewById(rootView, id);
      if (fourteenthButton == null) {
        break missingId;
      }

      id = R.id.u;
      Button fourthButton = ViewBindings.findChildViewById(rootView, id);
      if (fourthButton == null) {
        break missingId;
      }

      id = R.id.v;
      Button ninthButton = ViewBindings.findChildViewById(rootView, id);
      if (ninthButton == null) {
        break missingId;
      }

      id = R.id.w;
      Button seventhButton = ViewBindings.findChildViewById(rootView, id);
      if (seventhButton == null) {
        break missingId;
      }

      id = R.id.y;
      Button sixthButton = ViewBindings.findChildViewById(rootView, id);
      if (sixthButton == null) {
        break missingId;
      }

      id = R.id.A;
      Button thirteenthButton = ViewBindings.findChildViewById(rootView, id);
      if (thirteenthButton == null) {
        break missingId;
      }

      id = R.id.J;
      Button twelfthButton = ViewBindings.findChildViewById(rootView, id);
      if (twelfthButton == null) {
        break missingId;
      }

      id = R.id.M;
      Button secondButton = ViewBindings.findChildViewById(rootView, id);
      if (secondButton == null) {
        break missingId;
      }

      // The two EditText lookups follow the buttons and use the same stop-on-first-miss rule.
      id = R.id.p0;
      EditText firstEdit = ViewBindings.findChildViewById(rootView, id);
      if (firstEdit == null) {
        break missingId;
      }

      id = R.id.r0;
      EditText secondEdit = ViewBindings.findChildViewById(rootView, id);
      if (secondEdit == null) {
        break missingId;
      }

      // The three TextView lookups close the sequence, so a missing label is reported only when
      // every button and edit text was found.
      id = R.id.R3;
      TextView firstLabel = ViewBindings.findChildViewById(rootView, id);
      if (firstLabel == null) {
        break missingId;
      }

      id = R.id.y4;
      TextView secondLabel = ViewBindings.findChildViewById(rootView, id);
      if (secondLabel == null) {
        break missingId;
      }

      id = R.id.B4;
      TextView thirdLabel = ViewBindings.findChildViewById(rootView, id);
      if (thirdLabel == null) {
        break missingId;
      }

      // The root cast runs only after all twenty children were found. A root that is not a
      // ScrollView therefore fails with ClassCastException, not the missing-view message.
      return new ScrollFormBinding((ScrollView) rootView, eighthButton, eleventhButton,
          fifteenthButton, fifthButton, tenthButton, thirdButton, firstButton, fourteenthButton,
          fourthButton, ninthButton, seventhButton, sixthButton, thirteenthButton, twelfthButton,
          secondButton, firstEdit, secondEdit, firstLabel, secondLabel, thirdLabel);
    }
    // getResourceName maps the failing id to its resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
